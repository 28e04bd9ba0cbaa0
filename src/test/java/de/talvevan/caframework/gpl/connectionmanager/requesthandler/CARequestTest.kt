/*
 * Checks that a request given a method but no body keeps that method, and that a stored post
 * request row without headers still reads back through the Room DAO.
 */
package de.talvevan.caframework.gpl.connectionmanager.requesthandler

import androidx.room.Room
import de.talvevan.caframework.gpl.connectionmanager.requesthandler.requestStorage.PostRequestConverter
import de.talvevan.caframework.gpl.connectionmanager.requesthandler.requestStorage.PostRequestDatabase
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

@RunWith(RobolectricTestRunner::class)
class CARequestTest {
    @Test
    fun methodWithoutBodyIsSent() {
        val request = object : CARequest("https://ca.localhost/users", CAResponse::class.java, null) {}
        // A null body must still let DELETE reach the underlying httpRequest.
        request.setMethod("DELETE", null)
        assertEquals("DELETE", request.httpRequest.method)
    }

    @Test
    fun storedRequestWithoutHeadersIsRead() {
        val db = Room.inMemoryDatabaseBuilder(RuntimeEnvironment.getApplication(), PostRequestDatabase::class.java)
            .addTypeConverter(PostRequestConverter()).allowMainThreadQueries().build()
        // The row is written with raw SQL rather than through the DAO, so headerMap is never set
        // and the read below must cope with it being null.
        db.openHelper.writableDatabase.execSQL(
            "INSERT INTO post_requests (serverUrl, data, timestamp) VALUES (?, ?, ?)", arrayOf("https://ca.localhost/users", "{}", 1L))
        assertNull(db.postRequestDao().earliestRequest().headerMap)
        assertEquals("{}", db.postRequestDao().records.single().data)
    }
}
