/*
 * Tracks circular geofences against incoming location fixes and reports enter and exit
 * transitions. setGeofences removes duplicates and picks the monitored set: all fences when there
 * are at most DEVICE_LIMIT, otherwise the 49 nearest to the last fused location. setLocation
 * stores each fix and may add a synthetic stationary geofence. checkGeofenceTransition then
 * updates each monitored fence's state and records the smallest distance to any fence edge, and
 * getNextUpdateTime turns that distance and a smoothed speed into a delay from 3 to 180.
 * setLocation must run before checkGeofenceTransition, which dereferences currentLocation with !!.
 */
package de.talvevan.caframework.geofence

import android.Manifest
import android.content.Context
import android.content.pm.PackageManager
import android.location.Location
import android.location.LocationManager
import androidx.core.content.ContextCompat
import androidx.core.location.LocationManagerCompat
import com.google.android.gms.location.Geofence
import com.google.android.gms.location.LocationServices
import com.google.android.gms.maps.model.LatLng
import de.talvevan.caframework.geofence.model.CAGeofence
import de.talvevan.caframework.geofence.service.GeofenceEventFilter
import timber.log.Timber
import java.util.Collections
import kotlin.math.abs
import kotlin.math.atan2
import kotlin.math.cos
import kotlin.math.sin
import kotlin.math.sqrt

open class CAGeofenceManager(val mContext: Context) {

    protected val mGeofencingClient = LocationServices.getGeofencingClient(mContext)
    private val mFusedLocationProviderClient = LocationServices.getFusedLocationProviderClient(mContext)

    /**
     * Set only by setLocation and read by checkGeofenceTransition and getNextUpdateTime.
     */
    private var currentLocation:Location? = null
    /**
     * Anchor for stationary detection; cleared when the stationary fence is exited.
     */
    private var stationaryLocation:Location? = null
    /**
     * Stays null until the first transition check, which treats that check as a baseline;
     * getNextUpdateTime also overwrites it.
     */
    private var lastLocation:Location? = null
    private var distanceCheckCounter = 0

    internal val geofenceTransitionHandler:CAGeofenceTransitionHandler by lazy { CAGeofenceTransitionHandler(mContext, this) }

    internal var mGeofences: List<CAGeofence> = arrayListOf()
    private var mGeofencesMonitored: MutableList<MonitoredGeofences> = arrayListOf()
    /**
     * Cache of the nearest fences, reused while the fused location stays at nearLocation.
     */
    private val nearGeofences: MutableList<CAGeofence> = mutableListOf()
    private var nearLocation: Location? = null

    /**
     * Smoothed speed, plus the previous delay and the edge distance from the last check that feed
     * getNextUpdateTime.
     */
    private var avgSpeed = 0f
    private var nextUpdateTime = 3L
    private var minimumDistance = 0f

    var caGeofenceListeners: MutableList<CAGeofenceListener> = arrayListOf()

    data class MonitoredGeofences(
        val geofence:CAGeofence,
        var state:GeofenceState = GeofenceState.UNKNOWN
    )

    internal val geofenceEventFilter = GeofenceEventFilter()

    enum class GeofenceState{
        ENTERED,
        EXITED,
        UNKNOWN
    }

    companion object {
        // Maximum number of geofences monitored at once
        protected const val DEVICE_LIMIT = 50

        const val BALANCER = "balancer"
    }

    /**
     * Distances are truncated to whole meters, so two fences within the same meter compare as
     * equal.
     */
    internal inner class DistanceComparator(private val mCurrentLocation: LatLng): Comparator<CAGeofence> {
        override fun compare(o1: CAGeofence, o2: CAGeofence): Int {
            val distance1 = Math.abs(distance(mCurrentLocation.latitude,
                mCurrentLocation.longitude, o1.latitude, o1.longitude).toInt())
            val distance2 = Math.abs(distance(mCurrentLocation.latitude,
                mCurrentLocation.longitude, o2.latitude, o2.longitude).toInt())
            return distance1.compareTo(distance2)
        }
    }

    /**
     * With no listeners left, the monitored list and its states are dropped, but mGeofences is
     * kept.
     */
    open fun removeGeofenceListener(listener: CAGeofenceListener?){
        this.caGeofenceListeners.remove(listener)

        if(this.caGeofenceListeners.isEmpty()){
            this.mGeofencesMonitored.clear()
        }
    }

    fun removeAllGeofenceListeners(){
        this.caGeofenceListeners.clear()
    }

    fun addGeofenceListener(listener: CAGeofenceListener){
        this.caGeofenceListeners.add(listener)
    }

    /**
     * An empty list stops the handler and returns without clearing mGeofences or the monitored
     * list.
     */
    open fun setGeofences(geofences: List<CAGeofence>) {
        if (geofences.isEmpty()) {
            stopGeofenceTransitionService(mContext)
            return
        }
        startGeofenceTransitionService(mContext)
        Timber.v("setGeofences")
        // Duplicate ids are dropped; the first occurrence is kept. A changed list drops the near list.
        val distinctGeofences = geofences.distinctBy { it.id }
        if (distinctGeofences != mGeofences) nearGeofences.clear()
        mGeofences = distinctGeofences.toMutableList()
        if (mGeofences.size <= DEVICE_LIMIT) {
            // Rebuilding the list resets every state to UNKNOWN and drops any stationary geofence
            // added earlier.
            mGeofencesMonitored = mGeofences.map { MonitoredGeofences(it)}.toMutableList()
        } else {
            // Without fine location permission, or until the callback runs, the previous monitored
            // list stays in place.
            if (ContextCompat.checkSelfPermission(mContext.applicationContext, Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED) {
                mFusedLocationProviderClient.lastLocation
                    .addOnSuccessListener { location: Location? ->
                        // update and clear old list once the location moved from where it was made
                        if(nearLocation?.latitude != location?.latitude || nearLocation?.longitude != location?.longitude){
                            nearGeofences.clear()
                        }
                        // Without a known location no geofence is near, so none is monitored.
                        if (nearGeofences.isEmpty() && location != null) {
                            nearLocation = location
                            // Sort all geofences by their distance to the current location
                            val sorted = mGeofences.sortedBy {
                                distance(it.latitude, it.longitude,
                                    location.latitude, location.longitude)
                            }
                            // With 60 fences this keeps the 49 nearest, so those plus the
                            // stationary geofence still fit within DEVICE_LIMIT.
                            sorted.take(DEVICE_LIMIT - 1).forEach {
                                nearGeofences.add(it)
                            }
                        }
                        mGeofencesMonitored = nearGeofences.map { MonitoredGeofences(it)}.toMutableList()
                    }
            }
        }
    }

    internal fun setLocation(location: Location) {
        currentLocation = location
        manageStationaryGeofence(location)
    }

    /**
     * Averages coordinates arithmetically and sorts the input in place, so points must be
     * non-empty and mutable. The radius is the distance from that mean to the farthest fence
     * center.
     */
    protected fun centroid(points: List<CAGeofence>): CAGeofence {
        var lat = 0.0
        var lng = 0.0
        points.forEach {
            lat += it.latitude
            lng += it.longitude
        }
        lat /= points.size
        lng /= points.size
        val centroid = LatLng(lat, lng)
        Collections.sort(points, DistanceComparator(centroid))
        val maxRadius = points[points.size-1]
        return CAGeofence(BALANCER, lat, lng, distance(lat, lng, maxRadius.latitude, maxRadius.longitude))
    }

    private fun isInsideGeofence(geofence: CAGeofence, location: Location): Boolean {
        var results = FloatArray(1)
        Location.distanceBetween(
            location.latitude,
            location.longitude,
            geofence.latitude,
            geofence.longitude,
            results
        )
        Timber.d("Distance ${geofence.id}: ${results.first()} to ${location.latitude}, ${location.longitude}")
        // The boundary counts as outside, and the balancer fence never counts as inside.
        return results.first() < geofence.radius && geofence.id != BALANCER
    }

    fun checkGeofenceTransition(): Pair<List<CAGeofence>, List<CAGeofence>> {
        val entered = mutableListOf<CAGeofence>()
        val exited = mutableListOf<CAGeofence>()

        var removeStationary = false
        Timber.v("Monitored geofences: ${mGeofencesMonitored.map { Pair(it.geofence.id, it.state) }}")
        // The first check is a baseline: fences already containing the fix are reported as
        // entered, while the others become EXITED silently, and minimumDistance is not updated.
        if (lastLocation == null) {
            mGeofencesMonitored.forEach {
                if(isInsideGeofence(it.geofence, currentLocation!!)){
                    entered.add(it.geofence)
                    it.state = GeofenceState.ENTERED
                }
                else{
                    it.state = GeofenceState.EXITED
                }
            }
            lastLocation = currentLocation!!
            return Pair(entered, exited)
        }

        var minDistance:Float = Float.MAX_VALUE
        mGeofencesMonitored.forEach {
            // After the baseline only state changes are reported, so staying inside or outside
            // produces no event.
            if (isInsideGeofence(it.geofence, currentLocation!!) && it.state != GeofenceState.ENTERED) {
                entered.add(it.geofence)
                it.state = GeofenceState.ENTERED
            } else if ((!isInsideGeofence(it.geofence, currentLocation!!) && it.state != GeofenceState.EXITED)) {
                if(it.geofence.id == "StationaryGeofence"){
                    removeStationary = true
                    stationaryLocation = null
                }
                exited.add(it.geofence)
                it.state = GeofenceState.EXITED

            }
            val results = FloatArray(1)
            var location = currentLocation!!
            Location.distanceBetween(location.latitude,
                location.longitude,
                it.geofence.latitude, it.geofence.longitude, results)
            // This is the distance to the fence edge from either side: 130 m from the center of a
            // 100 m fence gives 30, and 80 m gives 20.
            val distance = abs(results.first() - it.geofence.radius)
            if(distance < minDistance){
                minDistance = distance
            }
        }
        minimumDistance = minDistance
        if(removeStationary){
            // Removal happens after the loop rather than inside forEach, which would fail on a
            // modified list.
            mGeofencesMonitored.removeAll{it.geofence.id == "StationaryGeofence"}
        }
        return Pair(entered, exited)

    }

    /**
     * Haversine formula with the Earth radius in miles; multiplying by 1609 converts the result to
     * meters.
     */
    fun distance(latA: Double, lngA: Double, latB: Double, lngB: Double): Float {
        val R = 3958.75 // miles
        val dLat = Math.toRadians(latB - latA)
        val dLon = Math.toRadians(lngB - lngA)
        val a = sin(dLat / 2) * sin(dLat / 2) +
            cos(Math.toRadians(latA)) * cos(Math.toRadians(latB)) *
            sin(dLon / 2) * sin(dLon / 2)
        val c = 2 * atan2(sqrt(a), sqrt(1 - a))
        val d = R * c

        return (d * 1609).toFloat()
    }


    internal fun hasLocationPermission(): Boolean {
        return (ContextCompat.checkSelfPermission(
            mContext,
            Manifest.permission.ACCESS_FINE_LOCATION
        ) == PackageManager.PERMISSION_GRANTED)
    }

    internal fun isLocationEnabled(): Boolean {
        val locationManager = mContext.getSystemService(Context.LOCATION_SERVICE) as LocationManager
        return LocationManagerCompat.isLocationEnabled(locationManager)
    }

    /**
     * Maps Play Services geofences to monitored CAGeofences by requestId, dropping ids that are
     * not monitored.
     */
    fun geofencesToCAGeofences(geofences:List<Geofence>):List<CAGeofence>{
        val list = mutableListOf<CAGeofence>()
        geofences.forEach{
            val monitoredIt = this.mGeofencesMonitored.firstOrNull{ monitored -> monitored.geofence.id == it.requestId }
            if(monitoredIt != null){
                list.add(monitoredIt.geofence)
            }
        }
        return list.toList()
    }

    fun getNextUpdateTime(): Long {
        // Without a fix the speed resets to 10 and 3 is returned, leaving nextUpdateTime
        // unchanged.
        val location = currentLocation ?: run {
            avgSpeed = 10f
            return 3
        }
        Timber.v("distance is $minimumDistance ")
        val lastLocation = lastLocation
        val distance = lastLocation?.distanceTo(location) ?: 0.1f
        // Weights the new sample 1 to 2 against the old average. Example: with no speed, a 30 m
        // move over the previous delay of 3 and an old average of 10 gives (10+20)/3 = 10. A
        // minimumDistance of 300 then gives 300/15 = 20.
        avgSpeed = if(location.hasSpeed()){
            (location.speed + 2*avgSpeed) / 3
        }else{
            (distance / nextUpdateTime + 2*avgSpeed) / 3
        }
        nextUpdateTime = (minimumDistance / (avgSpeed * 1.5)).toLong()
        // Clamped to 3 to 180; a NaN from 0/0 converts to 0 and becomes 3.
        nextUpdateTime = when {
            nextUpdateTime < 3 -> 3
            nextUpdateTime > 180 -> 180
            else -> nextUpdateTime
        }
        this.lastLocation = location
        return nextUpdateTime
    }

    open fun startGeofenceTransitionService(context:Context){
        geofenceTransitionHandler.start()
    }
    open fun stopGeofenceTransitionService(context:Context){
        geofenceTransitionHandler.stop()
    }

    /**
     * Skipped when the caller's own list already holds a fence with this id.
     */
    private fun manageStationaryGeofence(location: Location) {
        if (mGeofences.find { it.id == "StationaryGeofence" } != null) {
            return
        }
        val stationary = stationaryLocation
        if(stationary == null){
            stationaryLocation = location
            // The first fix counts once, so one further fix within 50 m is enough to create the
            // fence.
            distanceCheckCounter += 1
            return
        }
        if(stationary.distanceTo(location) < 50f){
            distanceCheckCounter += 1
        }else{
            distanceCheckCounter = 0
            stationaryLocation = location
        }
        if(distanceCheckCounter >= 2){
            Timber.v("Stationary geofence added at ${stationary.latitude}, ${stationary.longitude}")
            distanceCheckCounter = 0
            stationaryLocation = location
            // Placed at the previous anchor with a radius of 70 m, while the anchor moves to the
            // current fix.
            val stationaryGeofence = CAGeofence("StationaryGeofence", stationary.latitude, stationary.longitude, 70f)
            if(!mGeofencesMonitored.map{it.geofence.id}.contains("StationaryGeofence")){
                // Added as ENTERED, so creating it raises no enter event; only leaving it is
                // reported.
                mGeofencesMonitored.add(MonitoredGeofences(stationaryGeofence, GeofenceState.ENTERED))
            }
        }
    }

    /**
     * Returns a copy of the stored list.
     */
    fun getGeofences():List<CAGeofence>{
        return this.mGeofences.toList()
    }

    fun getGeofencesMonitored():List<CAGeofence>{
        return this.mGeofencesMonitored.map{it.geofence }
    }


}
