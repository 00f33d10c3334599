/*
 * Decides whether a dangerous permission is really usable by performing a small real operation
 * that needs it, rather than asking the package manager. accessPermissionReal dispatches on the
 * permission name to a private probe, and its single try block turns any exception thrown by a
 * probe into false. Several probes query a content provider and, on devices flagged by
 * isSpecialApplyDevice, also treat an empty first value as denied through isFirstValueEmpty. Write
 * probes create a throwaway record or file and then remove it. The location probe shares the
 * sLocationGranted flag with a listener callback.
 */
package v3.arch.permissions

import android.Manifest
import android.content.ContentUris
import android.content.ContentValues
import android.content.Context
import android.database.Cursor
import android.hardware.Sensor
import android.hardware.SensorEvent
import android.hardware.SensorEventListener
import android.hardware.SensorManager
import android.location.Location
import android.location.LocationListener
import android.location.LocationManager
import android.net.Uri
import android.os.Bundle
import android.os.Environment
import android.provider.CallLog
import android.provider.ContactsContract
import android.telephony.TelephonyManager
import android.text.TextUtils

import arch.talent.permissions.isMeizuPhone
import arch.talent.permissions.isOppoPhone
import arch.talent.permissions.isSpecialApplyDevice
import arch.talent.permissions.isXiaoMiPhone

import java.io.File
import java.io.IOException

object ExecPermissionChecker {
    /**
     * Result of the location probe; checkLocation resets it at the start of each call, and it is
     * set true either by the probe itself or by the listener's onStatusChanged.
     */
    private var sLocationGranted = false

    /**
     * Returns false whenever a probe throws, for example a SecurityException from a provider
     * query. Any permission name not listed returns true. The branches that compare permission
     * with their own constant also always yield true, so CAMERA, for example, is reported granted
     * without any probe.
     */
    @JvmStatic
    fun accessPermissionReal(activity: Context, permission: String): Boolean {
        try {
            when (permission) {
                Manifest.permission.ACCESS_COARSE_LOCATION -> return checkLocation(activity)
                Manifest.permission.ACCESS_FINE_LOCATION -> return checkLocation(activity)
                Manifest.permission.ADD_VOICEMAIL -> return permission == Manifest.permission.ADD_VOICEMAIL
                Manifest.permission.BODY_SENSORS -> return checkBodySensors(activity)
                Manifest.permission.CALL_PHONE -> return permission == Manifest.permission.CALL_PHONE
                Manifest.permission.CAMERA -> return permission == Manifest.permission.CAMERA
                Manifest.permission.GET_ACCOUNTS -> return permission == Manifest.permission.GET_ACCOUNTS
                Manifest.permission.READ_CALENDAR -> return checkReadCalendar(activity)
                Manifest.permission.READ_CALL_LOG -> return checkReadCallLog(activity)
                Manifest.permission.READ_CONTACTS -> return checkReadContacts(activity)
                Manifest.permission.READ_EXTERNAL_STORAGE -> return checkReadStorage()
                Manifest.permission.READ_PHONE_STATE -> return checkReadPhoneState(activity)
                Manifest.permission.READ_SMS -> return checkReadSms(activity)
                Manifest.permission.RECEIVE_MMS -> return permission == Manifest.permission.RECEIVE_MMS
                Manifest.permission.RECEIVE_SMS -> return permission == Manifest.permission.RECEIVE_SMS
                Manifest.permission.RECEIVE_WAP_PUSH -> return permission == Manifest.permission.RECEIVE_WAP_PUSH
                Manifest.permission.RECORD_AUDIO -> return checkRecordAudio(activity)
                Manifest.permission.USE_SIP -> return permission == Manifest.permission.USE_SIP
                Manifest.permission.WRITE_CALENDAR -> return permission == Manifest.permission.WRITE_CALENDAR
                Manifest.permission.WRITE_CALL_LOG -> return checkWriteCallLog(activity)
                Manifest.permission.WRITE_CONTACTS -> return checkWriteContacts(activity)
                Manifest.permission.WRITE_EXTERNAL_STORAGE -> return checkWriteStorage()
                Manifest.permission.PROCESS_OUTGOING_CALLS -> return permission == Manifest.permission.PROCESS_OUTGOING_CALLS
            }
            // Reached only for a permission that matched no branch.
            return true
        } catch (e: Exception) {
            return false
        }

    }

    // 权限获得实例检查过程

    private fun checkRecordAudio(activity: Context): Boolean {
        val manager = AudioRecordManager()
        // The recording goes into the app's external ringtones directory, and the probe fails at
        // once when there is no external files directory.
        val externalFilePath = activity.getExternalFilesDir(Environment.DIRECTORY_RINGTONES) ?: return false
        val path = externalFilePath.toString() + "/PermissionsDog.3gp"
        // Starting and immediately stopping a recording is the whole test; the answer is whatever
        // success flag the manager holds afterwards.
        manager.startRecord(path)
        manager.stopRecord()
        return manager.success
    }

    // 日历信息
    private fun checkReadCalendar(activity: Context): Boolean {
        val key = "content://com.android.calendar/calendars"
        // A non-null cursor counts as readable; it is closed at once and its rows are never
        // inspected.
        val cursor = activity.contentResolver.query(Uri.parse(key), null, null, null, null)
        if (cursor != null) {
            cursor.close()
            return true
        }
        return false
    }

    private fun checkWriteCallLog(activity: Context): Boolean {
        // 通话记录的表，这个可以通过contentProvider获得
        val calllogUri = Uri.parse("content://call_log/calls")
        val resolver = activity.contentResolver
        val values = ContentValues()
        // Inserts a throwaway incoming call with number "1", then deletes that row by its id.
        values.put(CallLog.Calls.TYPE, CallLog.Calls.INCOMING_TYPE)
        values.put(CallLog.Calls.NUMBER, "1")
        values.put(CallLog.Calls.DATE, 20140808)
        values.put(CallLog.Calls.NEW, "0")
        val rowUri = resolver.insert(calllogUri, values)
        if (rowUri != null) {
            // Deletes by the id parsed from the returned row URI, so only the inserted row is
            // removed.
            resolver.delete(calllogUri, CallLog.Calls._ID + " = ?", arrayOf(ContentUris.parseId(rowUri).toString()))
        }
        // Returns true whether or not the insert produced a row; only an exception, caught by
        // accessPermissionReal, makes this probe fail.
        return true
    }

    // 短信信息(获取点对点短信，及用户数据)
    private fun checkReadSms(activity: Context): Boolean {
        val key = "content://sms/"
        val cursor = activity.contentResolver.query(Uri.parse(key), null, null, null, null)
        if (cursor != null) {
            // On flagged devices, an SMS cursor with no rows, or whose first row has an empty
            // date, is taken as denied.
            if (isSpecialApplyDevice && isFirstValueEmpty(cursor, cursor.getColumnIndex("date"))) {
                cursor.close()
                return false
            }
            cursor.close()
            return true
        }
        return false
    }

    private fun checkWriteStorage(): Boolean {
        // Toggles a marker file in the public Pictures directory: it is created when absent and
        // deleted when present, and the result of that one file operation is returned. Two calls
        // in a row therefore leave no file behind.
        val data = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES)
        val path = data.path
        val file = File(path, "PermissionsDog")
        if (!file.exists()) {
            try {
                return file.createNewFile()
            } catch (e: IOException) {
                e.printStackTrace()
            }

            return false
        } else {
            return file.delete()
        }
    }

    private fun checkReadStorage(): Boolean {
        val data = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES)
        val path = data.path
        val file = File(path)
        // listFiles returns null when the path cannot be listed as a directory, so an empty but
        // readable directory still counts as readable.
        val files = file.listFiles()
        return files != null
    }

    private fun checkLocation(activity: Context): Boolean {
        // Cleared first so that a previous result cannot carry over into this call.
        sLocationGranted = false
        val locationManager = activity.getSystemService(Context.LOCATION_SERVICE) as LocationManager
        // getProviders(true) lists only enabled providers this app may access, so finding GPS or
        // network there is accepted as granted.
        val providers = locationManager.getProviders(true)
        if (providers.contains(LocationManager.GPS_PROVIDER)) {
            // 如果是GPS
            return true
        } else if (providers.contains(LocationManager.NETWORK_PROVIDER)) {
            // 如果是Network
            return true
        } else if (!locationManager.isProviderEnabled(LocationManager.GPS_PROVIDER)) {
            // Zero interval and zero distance ask for every update. Each callback unregisters the
            // listener on its first call.
            locationManager.requestLocationUpdates(LocationManager.GPS_PROVIDER, 0L, 0f, object : LocationListener {
                override fun onLocationChanged(location: Location) {
                    locationManager.removeUpdates(this)
                }

                override fun onProviderDisabled(provider: String) {
                    locationManager.removeUpdates(this)
                }

                override fun onProviderEnabled(provider: String) {
                    locationManager.removeUpdates(this)
                }

                override fun onStatusChanged(provider: String, status: Int, extras: Bundle) {
                    locationManager.removeUpdates(this)
                    // Only this callback sets the shared flag; the other callbacks just
                    // unregister.
                    sLocationGranted = true
                }
            })
            // The request throws without the permission, so getting here means it is granted.
            sLocationGranted = true
        }
        return sLocationGranted
    }

    private fun checkBodySensors(activity: Context): Boolean {
        val sensorManager = activity.getSystemService(Context.SENSOR_SERVICE) as SensorManager
        // Uses the accelerometer as the probe sensor. The listener is removed right after
        // registering, without waiting for any event, so passing means only that registration did
        // not throw.
        val defaultSensor = sensorManager.getDefaultSensor(Sensor.TYPE_ACCELEROMETER)
        val listener = object : SensorEventListener {
            override fun onSensorChanged(event: SensorEvent) {
            }

            override fun onAccuracyChanged(sensor: Sensor, accuracy: Int) {
            }
        }
        sensorManager.registerListener(listener, defaultSensor, SensorManager.SENSOR_DELAY_GAME)
        sensorManager.unregisterListener(listener, defaultSensor)
        return true
    }

    private fun checkReadPhoneState(activity: Context): Boolean {
        val telephonyManager = activity.getSystemService(Context.TELEPHONY_SERVICE) as TelephonyManager
        // Each device flag decides which identifier must be non-empty: the first flag needs the
        // subscriber id, the next two need the device id, and other devices accept either. Reading
        // these identifiers without the permission throws, which the dispatcher turns into false.
        if (isMeizuPhone) {
            return !TextUtils.isEmpty(telephonyManager.subscriberId)
        } else if (isXiaoMiPhone || isOppoPhone) {
            return !TextUtils.isEmpty(telephonyManager.deviceId)
        } else {
            return !TextUtils.isEmpty(telephonyManager.deviceId) || !TextUtils.isEmpty(telephonyManager.subscriberId)
        }
    }

    private fun checkReadCallLog(activity: Context): Boolean {
        val key = "content://call_log/calls"
        val cursor = activity.contentResolver.query(Uri.parse(key), null, null, null, null)
        if (cursor != null) {
            // Same rule as the SMS probe, applied to the number column of the first call-log row.
            if (isSpecialApplyDevice && isFirstValueEmpty(cursor, cursor.getColumnIndex("number"))) {
                cursor.close()
                return false
            }
            cursor.close()
            return true
        }
        return false
    }

    private fun checkWriteContacts(activity: Context): Boolean {
        // Writing is probed only when reading succeeds, so a denied read also reports writing as
        // denied.
        if (checkReadContacts(activity)) {
            val values = ContentValues()
            //首先向RawContacts.CONTENT_URI执行一个空值插入，目的是获取系统返回的rawContactId
            val resolver = activity.contentResolver
            // The empty insert creates a new raw contact; a null URI skips the rest and returns
            // false.
            val rawContactUri = resolver.insert(ContactsContract.RawContacts.CONTENT_URI, values)
            if (rawContactUri != null) {
                val rawContactId = ContentUris.parseId(rawContactUri)
                //往data表插入姓名数据
                values.put(ContactsContract.Data.MIMETYPE, ContactsContract.CommonDataKinds.StructuredName.CONTENT_ITEM_TYPE)
                // values is reused for both rows, so the raw contact id and mimetype carry over
                // into the phone row.
                values.put(ContactsContract.Data.RAW_CONTACT_ID, rawContactId)
                values.put(ContactsContract.CommonDataKinds.StructuredName.GIVEN_NAME, "PermissionsDog")
                resolver.insert(ContactsContract.Data.CONTENT_URI, values)
                // The number goes in a phone row of its own: in the name row its column is the
                // display name, which the lookup below matches.
                values.remove(ContactsContract.CommonDataKinds.StructuredName.GIVEN_NAME)
                values.put(ContactsContract.Data.MIMETYPE, ContactsContract.CommonDataKinds.Phone.CONTENT_ITEM_TYPE)
                values.put(ContactsContract.CommonDataKinds.Phone.NUMBER, "1")
                resolver.insert(ContactsContract.Data.CONTENT_URI, values)

                val contactUri = Uri
                        .parse("content://com.android.contacts/raw_contacts")
                // Finds raw contacts by the display name derived from the given name. Every match
                // is then deleted, but data rows are deleted only for the first match's id.
                val contactCursor = resolver.query(contactUri, arrayOf("_id"),
                        "display_name=?",
                        arrayOf("PermissionsDog"), null)
                if (contactCursor != null) {
                    if (contactCursor.moveToFirst()) {
                        val id = contactCursor.getInt(0)
                        resolver.delete(contactUri,
                                "display_name=?",
                                arrayOf("PermissionsDog"))

                        resolver.delete(Uri.parse("content://com.android.contacts/data"),
                                "raw_contact_id=?", arrayOf("$id"))
                    }
                    contactCursor.close()
                }

                // Returns true once the raw contact has been created, whether or not cleanup found
                // and removed it.
                return true
            }
        }
        return false
    }

    private fun checkReadContacts(activity: Context): Boolean {
        val key = ContactsContract.CommonDataKinds.Phone.CONTENT_URI
        val cursor = activity.contentResolver.query(key, null, null, null, null)
        if (cursor != null) {
            // data1 is the generic data column, which in phone rows holds the number; on flagged
            // devices an empty first value counts as denied.
            if (isSpecialApplyDevice && isFirstValueEmpty(cursor, cursor.getColumnIndex("data1"))) {
                cursor.close()
                return false
            }
            cursor.close()
            return true
        }
        return false
    }

    /**
     * Only the first row is examined, because the loop breaks after one pass. An empty cursor
     * counts as empty. The cursor must be positioned before its first row, as a fresh query cursor
     * is.
     */
    private fun isFirstValueEmpty(cursor: Cursor, index: Int): Boolean {
        // Example: if the first row's value is "", the result is true; if it is "5", the result is
        // false after one moveToNext, which leaves the cursor on row 0.
        if (cursor.count > 0) {
            while (cursor.moveToNext()) {
                if (TextUtils.isEmpty(cursor.getString(index))) {
                    return true
                }
                break
            }
        } else {
            return true
        }

        return false
    }

}
