/*
 * Bridges Cordova JavaScript calls to a single Controller obtained from ControllerFactory and
 * sends its answers back to the JS side. execute matches the action name, reads positional
 * arguments from the JSONArray and calls the method of the same purpose, which forwards to
 * controller. The other methods reach that controller through controller!!, so initController has
 * to run before them. Results travel back as kotlinx-serialized text, parsed into org.json objects
 * or arrays and handed to the CallbackContext. Exceptions thrown during the forwarding call are
 * logged rather than reported.
 */
package com.torterio.cordova.cibolibmentz

import android.util.Log
import kotlinx.serialization.decodeFromString
import kotlinx.serialization.encodeToString
import kotlinx.serialization.json.Json
import net.belteria.cibo.CheckInData
import net.belteria.cibo.Controller
import net.belteria.cibo.ControllerFactory
import net.belteria.cibo.Stop
import org.apache.cordova.CallbackContext
import org.apache.cordova.CordovaPlugin
import org.apache.cordova.PluginResult
import org.json.JSONArray
import org.json.JSONObject

/**
 * A Cordova plugin whose only state is the controller and the list of extra delegates, shared by
 * all actions of this plugin instance.
 */
class CiBoLibBelteria : CordovaPlugin() {

    /**
     * Public and mutable, so code holding the plugin instance can read or replace it as well;
     * initController is the only place here that assigns it.
     */
    var controller: Controller? = null

    /** The delegates that addDelegate registered, for removeDelegate. */
    private val addedDelegates = mutableListOf<ControllerDelegate>()

    /**
     * Returns true for each listed action name and false for any other name, which Cordova reports
     * to JS as an invalid action. Arguments are read in this method, before the target method's
     * try block, so a missing or non-convertible entry throws out of execute itself instead of
     * being logged.
     */
    override fun execute(
        action: String,
        args: JSONArray,
        callbackContext: CallbackContext
    ): Boolean {

        // Expects six strings in this order: organization, client, url, notification title,
        // service-start text and checked-in text.
        if(action == "initController") {
            initController(args.getString(0), args.getString(1),
                args.getString(2), args.getString(3), args.getString(4),
                args.getString(5), callbackContext)
            return true
        }
        else if(action == "addDelegate") {
            addDelegate(callbackContext)
            return true
        }
        else if (action == "removeDelegate") {
            removeDelegate(callbackContext)
            return true
        }
        else if (action == "setAccessToken") {
            // Argument 1 is read as a long and passed on as expiresIn without any check of its
            // range or unit.
            setAccessToken(args.getString(0), args.getLong(1))
            return true
        }
        else if (action == "deleteAccessToken") {
            deleteAccessToken()
            return true
        }
        else if (action == "getAccessToken") {
            getAccessToken(callbackContext)
            return true
        }
        else if (action == "getNearbyStops") {
            getNearbyStops(callbackContext)
            return true
        }
        else if (action == "checkIn") {
            // Argument 0 is a Stop as JSON text, decoded here by kotlinx Json, so a decoding
            // failure escapes execute rather than checkIn's try. Arguments 1 to 4 are the adult,
            // child, animal and bike counts and argument 5 is the first-class flag.
            checkIn(
                Json.decodeFromString(args.getString(0)),
                args.getInt(1), args.getInt(2), args.getInt(3), args.getInt(4),
                args.getBoolean(5)
            )
            return true
        }
        else if (action == "checkOut") {
            // The stop is again JSON text decoded into Stop before checkOut runs, with the same
            // failure path as checkIn.
            checkOut(Json.decodeFromString(args.getString(0)))
            return true
        }
        else if (action == "resumeCurrentTrip") {
            resumeCurrentTrip(callbackContext)
            return true
        }
        else if (action == "isCheckedIn") {
            isCheckedIn(callbackContext)
            return true
        }
        else if (action == "cancelCheckIn") {
            cancelCheckIn(callbackContext)
            return true
        }
        else if (action == "getCurrentCheckInData") {
            getCurrentCheckInData(callbackContext)
            return true
        }
        else if (action == "getCurrentTicket") {
            getCurrentTicket(callbackContext)
            return true
        }
        else if (action == "getOrderWindows") {
            getOrderWindows(callbackContext)
            return true
        }
        else if (action == "getMyTicketsOrderWindow") {
            // The single argument is the order window id, read as a long.
            getMyTicketsOrderWindow(args.getLong(0), callbackContext)
            return true
        }
        else if (action == "getMyTicketsFromTo") {
            // from and to are passed as strings without parsing here; index and maxNumber go to
            // the controller unchanged.
            getMyTicketsFromTo(
                args.getString(0), args.getString(1), args.getInt(2), args.getInt(3),
                callbackContext
            )
            return true
        }
        else if (action == "getTicketDetails") {
            getTicketDetails(args.getLong(0), callbackContext)
            return true
        }
        else if (action == "getCiBoTicketDetails") {
            getCiBoTicketDetails(args.getLong(0), callbackContext)
            return true
        }
        else if (action == "getBestPrice") {
            getBestPrice(args.getString(0), args.getString(1), callbackContext)
            return true
        }
        // Any action name not matched above ends here.
        return false
    }

    fun initController(
        organization: String,
        client: String,
        url: String,
        notificationTitle: String,
        serviceStartNotificationText: String,
        userCheckedInNotificationText: String,
        callbackContext: CallbackContext
    ) {
        // If create throws, the assignment never happens, so a failed re-initialization leaves the
        // previous controller, if any, in use.
        try {
            // Until this succeeds, controller stays null and every other action's controller!!
            // throws. That exception is caught and only logged, so the JS callback for that action
            // never fires; a failure here is sent to JS as an error. Calling this again replaces
            // the controller and its delegate.
            controller = ControllerFactory.create(
                organization,
                client,
                url,
                cordova.activity.applicationContext,
                ControllerDelegate(callbackContext)
            )

            // Runs only after create has returned, so a failed create also leaves whatever
            // notification builder was installed before.
            ControllerFactory.setServiceNotificationBuilder(
                NotificationBuilder(
                    notificationTitle,
                    serviceStartNotificationText,
                    userCheckedInNotificationText
                )
            )

            val successResult = JSONObject()
            // The name field tags this message so JS can tell it apart from later results that
            // arrive on the same kept callback.
            successResult.put("name", "onInitController")
            val result = PluginResult(PluginResult.Status.OK ,successResult)
            // keepCallback leaves the JS callback open after this OK result, so the same
            // callbackContext, also handed to ControllerDelegate, can still deliver results.
            result.keepCallback = true
            Log.d("onInitController","Init!!")
            callbackContext.sendPluginResult(result)

        } catch (ex: java.lang.Exception) {
            // On failure the JS side receives an error instead of the onInitController event.
            Log.d("onInitController", "Exception: ${ex.message}")
            callbackContext.error("Exception: ${ex.message}")
        }
    }

    /**
     * Each call wraps the given callbackContext in a new ControllerDelegate, so JS can hold
     * several open delegate callbacks at once.
     */
    fun addDelegate(callbackContext: CallbackContext) {
        try {
            val delegate = ControllerDelegate(callbackContext)
            controller!!.addDelegate(delegate)
            // The delegate is recorded only after the controller accepted it, so a null controller
            // or a throwing addDelegate leaves the list unchanged.
            addedDelegates.add(delegate)
        } catch (ex: java.lang.Exception) {
            Log.d("addDelegate", "Exception: ${ex.message}")
        }
    }

    /**
     * With an empty list the loop never touches controller, so this runs without error even before
     * initController.
     */
    fun removeDelegate(callbackContext: CallbackContext) {
        try {
            // Only the delegates from addDelegate go; the one from initController stays.
            addedDelegates.forEach { controller!!.removeDelegate(it) }
            // If a removal throws partway, clear is skipped and the list keeps entries already
            // removed, so the next call tries all of them again.
            addedDelegates.clear()
        } catch (ex: java.lang.Exception) {
            Log.d("removeDelegate", "Exception: ${ex.message}")
        }
    }

    fun setAccessToken(accessToken: String, expiresIn: Long) {
        try {
            controller!!.setAccessToken(accessToken, expiresIn)
        } catch (ex: java.lang.Exception) {
            Log.d("setAccessToken", "Exception: ${ex.message}")
        }
    }

    fun deleteAccessToken() {
        try {
            controller!!.deleteAccessToken()
        } catch (ex: java.lang.Exception) {
            Log.d("deleteAccessToken", "Exception: ${ex.message}")
        }
    }

    fun getAccessToken(callbackContext: CallbackContext) {
        try {
            // The token is read at call time and returned through the success callback.
            callbackContext.success(controller!!.accessToken)
        } catch (ex: java.lang.Exception) {
            Log.d("getAccessToken", "Exception: ${ex.message}")
        }
    }

    /**
     * Same reply pattern as the other list lookups: error is checked first, so if both values
     * arrive the error wins, and if both are null nothing is sent.
     */
    fun getNearbyStops(callbackContext: CallbackContext) {
        try {
            // The try covers only the call itself; if the library invokes this lambda after
            // getNearbyStops has returned, an exception inside the lambda is not caught here.
            controller!!.getNearbyStops { stops, error  ->
                if(error != null) {
                    // org.json's JSONObject constructor throws unless the encoded error text is a
                    // JSON object; the success branch likewise needs the stops to encode as a JSON
                    // array.
                    callbackContext.error(
                        JSONObject(
                            Json.encodeToString(error)
                        )
                    )
                }
                else if(stops != null) {
                    callbackContext.success(
                        JSONArray(
                            Json.encodeToString(stops)
                        )
                    )
                }
            }
        } catch (ex: java.lang.Exception) {
            Log.d("getNearbyStops", "Exception: ${ex.message}")
        }
    }

    fun checkIn(
        stop: Stop, numAdults: Int, numChildren: Int, numAnimals: Int, numBikes: Int,
        firstClass: Boolean
    ) {
        try {
            // The six values are placed into CheckInData in the same order execute read them.
            val checkInData = CheckInData(stop, numAdults, numChildren, numAnimals, numBikes, firstClass)
            controller!!.checkIn(checkInData)
        } catch (ex: java.lang.Exception) {
            Log.d("checkIn", "Exception: ${ex.message}")
        }
    }


    fun checkOut(stop: Stop) {
        try {
            controller!!.checkOut(stop)
        } catch (ex: java.lang.Exception) {
            Log.d("checkOut", "Exception: ${ex.message}")
        }
    }

    fun isCheckedIn(callbackContext: CallbackContext) {
        try {
            // A false answer goes through the error callback with the text "false", so JS has to
            // read its error path here as a negative answer, not as a failure.
            if(controller!!.isCheckedIn)
                callbackContext.success("true")
            else
                callbackContext.error("false")
        } catch (ex: java.lang.Exception) {
            Log.d("isCheckedIn", "Exception: ${ex.message}")
        }
    }

    fun resumeCurrentTrip(callbackContext: CallbackContext) {
        try {
            // Unlike isCheckedIn, both outcomes arrive through success, as the strings "true" and
            // "false".
            controller!!.resumeCurrentTrip {
                if(it) {
                    callbackContext.success("true")
                }
                else {
                    callbackContext.success("false")
                }
            }
        } catch (ex: java.lang.Exception) {
            Log.d("resumeCurrentTrip", "Exception: ${ex.message}")
        }

    }

    fun cancelCheckIn(callbackContext: CallbackContext) {
        try {
            controller!!.cancelCheckIn {
                // Only a non-null error is reported; when the cancellation yields null, this
                // callback receives no result at all.
                if(it != null) {
                    callbackContext.error(
                        JSONObject(
                            Json.encodeToString(it)
                        )
                    )
                }
            }

        } catch (ex: java.lang.Exception) {
            Log.d("cancelCheckIn", "Exception: ${ex.message}")
        }
    }

    fun getCurrentCheckInData(callbackContext: CallbackContext) {
        try {
            val currentCheckInData = controller!!.currentCheckInData
            // When no check-in is active, no result is sent and the JS callback is never called.
            if(currentCheckInData != null) {
                callbackContext.success(
                    JSONObject(
                        Json.encodeToString(currentCheckInData)
                    )
                )

            }

        } catch (ex: java.lang.Exception) {
            Log.d("getCurrentCheckInData", "Exception: ${ex.message}")
        }
    }

    fun getCurrentTicket(callbackContext: CallbackContext) {
        try {
            val currentTicket = controller!!.currentTicket
            // Same as getCurrentCheckInData: a null ticket sends nothing, otherwise the ticket
            // goes back as a JSON object.
            if(currentTicket != null) {
                callbackContext.success(
                    JSONObject(
                        Json.encodeToString(currentTicket)
                    )
                )
            }
        } catch (ex: java.lang.Exception) {
            Log.d("getCurrentTicket", "Exception: ${ex.message}")
        }
    }

    fun getOrderWindows(callbackContext: CallbackContext) {
        try {
            // Error before result, as in getNearbyStops; the order windows are returned as a JSON
            // array.
            controller!!.getOrderWindows { orderWindows, error  ->
                if(error != null) {
                    callbackContext.error(
                        JSONObject(
                            Json.encodeToString(error)
                        )
                    )
                }
                else if(orderWindows != null) {
                    callbackContext.success(
                        JSONArray(
                            Json.encodeToString(orderWindows)
                        )
                    )
                }
            }
        } catch (ex: java.lang.Exception) {
            Log.d("getOrderWindows", "Exception: ${ex.message}")
        }
    }

    fun getMyTicketsOrderWindow(orderWindowId: Long, callbackContext: CallbackContext) {
        try {
            // Fetches tickets for one order window id; only myTickets and error decide the reply.
            controller!!.getMyTickets(orderWindowId) { myTickets, sequenceNumber, error  ->
                if(error != null) {
                    callbackContext.error(
                        JSONObject(
                            Json.encodeToString(error)
                        )
                    )
                }
                else if(myTickets != null) {
                    callbackContext.success(
                        JSONArray(
                            Json.encodeToString(myTickets)
                        )
                    )
                }
            }
        } catch (ex: java.lang.Exception) {
            Log.d("getMyTicketsOrderWindow", "Exception: ${ex.message}")
        }
    }

    fun getMyTicketsFromTo(
        from: String, to: String, index: Int, maxNumber: Int, callbackContext: CallbackContext
    ) {
        try {
            // Calls the paged getMyTickets overload, with index and maxNumber passed through, and
            // replies with the tickets as a JSON array.
            controller!!.getMyTickets(from, to, index, maxNumber) { myTickets, error  ->
                if(error != null) {
                    callbackContext.error(
                        JSONObject(
                            Json.encodeToString(error)
                        )
                    )
                }
                else if(myTickets != null) {
                    callbackContext.success(
                        JSONArray(
                            Json.encodeToString(myTickets)
                        )
                    )
                }
            }
        } catch (ex: java.lang.Exception) {
            Log.d("getMyTicketsFromTo", "Exception: ${ex.message}")
        }
    }

    fun getTicketDetails(ticketId: Long, callbackContext: CallbackContext) {
        try {
            // A single ticket is expected here, so the success branch builds a JSONObject rather
            // than an array.
            controller!!.getTicketDetails(ticketId) { myTicket, error  ->
                if(error != null) {
                    callbackContext.error(
                        JSONObject(
                            Json.encodeToString(error)
                        )
                    )
                }
                else if(myTicket != null) {
                    callbackContext.success(
                        JSONObject(
                            Json.encodeToString(myTicket)
                        )
                    )
                }
            }
        } catch (ex: java.lang.Exception) {
            Log.d("getTicketDetails", "Exception: ${ex.message}")
        }
    }

    fun getCiBoTicketDetails(ticketOrderId: Long, callbackContext: CallbackContext) {
        try {
            // Takes a ticket order id, not a ticket id, and returns one details object built the
            // same way as getTicketDetails.
            controller!!.getCiBoTicketDetails(ticketOrderId) { ciBoTicketDetails, error  ->
                if(error != null) {
                    callbackContext.error(
                        JSONObject(
                            Json.encodeToString(error)
                        )
                    )
                }
                else if(ciBoTicketDetails != null) {
                    callbackContext.success(
                        JSONObject(
                            Json.encodeToString(ciBoTicketDetails)
                        )
                    )
                }
            }
        } catch (ex: java.lang.Exception) {
            Log.d("getCiBoTicketDetails", "Exception: ${ex.message}")
        }
    }

    fun getBestPrice(from: String, to: String, callbackContext: CallbackContext) {
        try {
            // Reports error before result; from and to reach the controller exactly as JS sent
            // them.
            controller!!.getBestPrice(from, to) { bestPriceResult, error  ->
                if(error != null) {
                    callbackContext.error(
                        JSONObject(
                            Json.encodeToString(error)
                        )
                    )
                }
                else if(bestPriceResult != null) {
                    // the result is a list, so it serializes to a JSON array
                    callbackContext.success(
                        JSONArray(
                            Json.encodeToString(bestPriceResult)
                        )
                    )
                }
            }
        } catch (ex: java.lang.Exception) {
            Log.d("getBestPrice", "Exception: ${ex.message}")
        }
    }

}
