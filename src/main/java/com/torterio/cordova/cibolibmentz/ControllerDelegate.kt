/*
 * Forwards each Controller.Delegate event to JavaScript through one Cordova callback. Each handler
 * builds a JSONObject whose "name" key is the event's name and adds any payload, which is encoded
 * with kotlinx Json and re-parsed into org.json objects. Helper.send then delivers it while
 * keeping the callback open, so one CallbackContext carries every later event.
 */
package com.torterio.cordova.cibolibmentz

import kotlinx.serialization.encodeToString
import kotlinx.serialization.json.Json
import net.belteria.cibo.CheckInData
import net.belteria.cibo.CheckOutData
import net.belteria.cibo.Controller
import net.belteria.cibo.Error
import net.belteria.cibo.Notification
import net.belteria.cibo.Ticket
import org.apache.cordova.CallbackContext
import org.apache.cordova.PluginResult
import org.json.JSONObject

/**
 * callbackContext is mutable, so events raised after it is reassigned go to the new context.
 */
class ControllerDelegate(var callbackContext: CallbackContext) : Controller.Delegate {
    object Helper {
        fun send(jsonResult: JSONObject, callbackContext: CallbackContext) {
            // Failure events are also sent with Status OK, so the JavaScript side has to tell
            // outcomes apart by the "name" and "error" fields.
            val result = PluginResult(PluginResult.Status.OK, jsonResult)
            // Keep the callback alive so later events can be delivered through it
            result.keepCallback = true
            callbackContext.sendPluginResult(result)
        }
    }

    override fun onCheckInFailed(error: Error) {
        // Parsing the encoded string nests the error as a JSON object rather than a quoted string;
        // JSONObject(String) throws JSONException if the text is not a JSON object.
        val json = JSONObject(Json.encodeToString(error))
        val result = JSONObject()
        result.put("name", "onCheckInFailed")
        result.put("error", json)
        Helper.send(result, callbackContext)
    }

    override fun onCheckOutFailed(error: Error) {
        val json = JSONObject(Json.encodeToString(error))
        val result = JSONObject()
        result.put("name", "onCheckOutFailed")
        result.put("error", json)
        Helper.send(result, callbackContext)
    }

    override fun onDidCheckIn(forRequest: CheckInData, ticket: Ticket) {
        val json1 = JSONObject(Json.encodeToString(forRequest))
        val json2 = JSONObject(Json.encodeToString(ticket))
        val result = JSONObject()
        result.put("name", "onDidCheckIn")
        result.put("forRequest", json1)
        result.put("ticket", json2)
        Helper.send(result, callbackContext)
    }

    override fun onDidCheckOut(checkOutData: CheckOutData, checkInData: CheckInData) {
        val json1 = JSONObject(Json.encodeToString(checkOutData))
        val json2 = JSONObject(Json.encodeToString(checkInData))
        val result = JSONObject()
        result.put("name", "onDidCheckOut")
        // json2 holds checkInData and json1 holds checkOutData, so the keys follow the payloads,
        // not the parameter order.
        result.put("checkInData", json2)
        result.put("checkOutData", json1)
        Helper.send(result, callbackContext)
    }

    /**
     * Login and logout events carry no payload, only their name.
     */
    override fun onDidLogin() {
        val result = JSONObject()
        result.put("name", "onDidLogin")
        Helper.send(result, callbackContext)
    }

    override fun onDidLogout() {
        val result = JSONObject()
        result.put("name", "onDidLogout")
        Helper.send(result, callbackContext)
    }

    override fun onDisplayNotification(notification: Notification) {
        val json = JSONObject(Json.encodeToString(notification))
        val result = JSONObject()
        result.put("name", "onDisplayNotification")
        result.put("notification", json)
        Helper.send(result, callbackContext)
    }

    override fun onLoginFailed(error: Error) {
        val json = JSONObject(Json.encodeToString(error))
        val result = JSONObject()
        result.put("name", "onLoginFailed")
        result.put("error", json)
        Helper.send(result, callbackContext)
    }
}
