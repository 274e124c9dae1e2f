/*
 * Wraps the MyPref SharedPreferences file as the app's store for the logged-in user, the device
 * push token, a shipping address and a cart list. Each instance opens the file and one editor in
 * its constructor. The setters write through that editor; most commit synchronously, but the cart
 * list is saved with apply. The getters read straight from preferences and return an empty string
 * for missing text keys and an empty list for a missing cart. Because every instance reads the
 * same file, all instances see the same stored values. clearSession wipes the whole file.
 */
package com.galrito.healper

import android.content.Context
import android.content.SharedPreferences
import com.google.gson.Gson
import com.galrito.model.CartPojo
import java.util.ArrayList

class SessionManager(private val _context: Context) {

    private var pref: SharedPreferences
    /**
     * One editor is reused for every write. Any put that has not been committed yet is carried
     * along by the next commit or apply on this instance.
     */
    private var editor: SharedPreferences.Editor

    /**
     * The value 0 equals Context.MODE_PRIVATE, so only this app can read the file.
     */
    private var PRIVATE_MODE = 0

    companion object {
        /**
         * This is the only public key. isFirstTime reads it with a default of false.
         */
        const val IS_FIRST_TIME = "first_time"
        private const val PREF_NAME = "MyPref"
        private const val IS_LOGIN = "IsLoggedIn"
        private const val KEY_NAME = "name"
        private const val KEY_EMAIL = "email"
        private const val KEY_NICK_NAME = "nickname"
        private const val USER_ID = "subsuser"
        private const val KEY_DEV_KEY = "dev_key"
        private const val KEY_CITY = "city"
        private const val KEY_STATE = "state"
        private const val KEY_PIN = "pin"
        private const val KEY_ADDRESS = "address"
        private const val KEY_SHIP_NAME = "s_name"
        private const val KEY_SHIP_EMAIL = "s_email"
        private const val KEY_SHIP_PHONE = "s_phone"
        private const val KEY_TOKEN = "token"
        private const val KEY_REF_CODE = "ref_code"
        private const val USER_MOBILE = "usermobile"
    }

    init {
        pref = _context.getSharedPreferences(PREF_NAME, PRIVATE_MODE)
        editor = pref.edit()
    }

    fun checkLogin(): Boolean {
        return isLoggedIn()
    }

    fun setLogin(
        isLoggedIn: Boolean,
        id: String,
        name: String,
        nickname: String,
        email: String,
        phone: String,
        refcode: String,
        token: String
    ) {
        // All login fields are written in one commit. The isLoggedIn flag is stored as given, so
        // passing false saves the profile while checkLogin still returns false.
        editor.putBoolean(IS_LOGIN, isLoggedIn)
        editor.putString(USER_ID, id)
        editor.putString(KEY_NAME, name)
        editor.putString(KEY_NICK_NAME, nickname)
        editor.putString(KEY_EMAIL, email)
        editor.putString(USER_MOBILE, phone)
        editor.putString(KEY_TOKEN, token)
        editor.putString(KEY_REF_CODE, refcode)
        editor.commit()
    }

    private fun isLoggedIn(): Boolean {
        return pref.getBoolean(IS_LOGIN, false)
    }

    fun isFirstTime(): Boolean {
        return pref.getBoolean(IS_FIRST_TIME, false)
    }
    fun setName(value: String) {
        editor.putString(KEY_NAME, value)
        editor.commit()
    }

    fun setMobile(value: String) {
        editor.putString(USER_MOBILE, value)
        editor.commit()
    }

    fun setDevKey(devKey: String?) {
        // Passing null through putString removes the key, after which getKeyDeviceKey returns its
        // empty-string default.
        editor.putString(KEY_DEV_KEY, devKey)
        editor.commit()
    }

    fun getKeyDeviceKey(): String? {
        return pref.getString(KEY_DEV_KEY, "")
    }

    fun getKeyToken(): String? {
        return pref.getString(KEY_TOKEN, "")
    }
    fun getKeyUserId(): String? {
        return pref.getString(USER_ID, "")
    }

    fun getKeyEmail(): String? {
        return pref.getString(KEY_EMAIL, "")
    }

    fun getKeyRefCode(): String? {
        return pref.getString(KEY_REF_CODE, "")
    }

    fun getKeyName(): String? {
        return pref.getString(KEY_NAME, "")
    }

    fun getKeyMobile(): String? {
        return pref.getString(USER_MOBILE, "")
    }


    /**
     * The list is serialized to JSON under the CART_LIST key and written with apply. apply saves
     * to disk in the background, unlike the commit calls elsewhere in this class.
     */
    fun saveArrayList(list: ArrayList<CartPojo>) {
        val gson = Gson()
        val json = gson.toJson(list)
        editor.putString("CART_LIST", json)
        editor.apply()
    }


    fun getGetCartList(): ArrayList<CartPojo> {
        // A missing CART_LIST falls back to "[]", so a new user gets an empty list. The type token
        // keeps the CartPojo element type for Gson.
        return Gson().fromJson(
            pref.getString("CART_LIST", "[]"),
            SessionManagerCartListType().type
        )
    }

    fun clearSession() {
        // This put is discarded because clear is applied first when the edit is committed. The
        // file ends up empty, and isLoggedIn then reads its default of false.
        editor.putBoolean(IS_LOGIN, false);
        editor.clear();
        editor.commit();
    }

//=========== Set shipping address ============


    fun setShippingAddress(
        name: String,
        email: String,
        phone: String,
        state: String,
        city: String,
        pin: String,
        address: String
    ) {
        // The shipping name, email and phone use their own keys. State, city, pin and address use
        // keys without a ship prefix.
        editor.putString(KEY_SHIP_NAME, name)
        editor.putString(KEY_SHIP_EMAIL, email)
        editor.putString(KEY_SHIP_PHONE, phone)
        editor.putString(KEY_STATE, state)
        editor.putString(KEY_CITY, city)
        editor.putString(KEY_PIN, pin)
        editor.putString(KEY_ADDRESS, address)
        editor.commit()
    }

    fun getCity(): String {
        // The !! does not fail for a missing key because the default is an empty string.
        return pref.getString(KEY_CITY, "")!!
    }

    fun getState(): String {
        return pref.getString(KEY_STATE, "")!!
    }

    fun getPin(): String {
        return pref.getString(KEY_PIN, "")!!
    }


    fun getAddress(): String {
        return pref.getString(KEY_ADDRESS, "")!!
    }

    fun getShipName(): String {
        return pref.getString(KEY_SHIP_NAME, "")!!
    }

    fun getShipEmail(): String {
        return pref.getString(KEY_SHIP_EMAIL, "")!!
    }

    fun getShipPhone(): String {
        return pref.getString(KEY_SHIP_PHONE, "")!!
    }

    // Property forms of the getters above, as the callers read them.
    val keyToken: String? @JvmName("keyTokenProperty") get() = getKeyToken()
    val keyUserId: String? @JvmName("keyUserIdProperty") get() = getKeyUserId()
    val keyName: String? @JvmName("keyNameProperty") get() = getKeyName()
    val keyEmail: String? @JvmName("keyEmailProperty") get() = getKeyEmail()
    val keyMobile: String? @JvmName("keyMobileProperty") get() = getKeyMobile()
    val keyRefCode: String? @JvmName("keyRefCodeProperty") get() = getKeyRefCode()
    val keyDeviceKey: String? @JvmName("keyDeviceKeyProperty") get() = getKeyDeviceKey()
    val shipName: String @JvmName("shipNameProperty") get() = getShipName()
    val shipEmail: String @JvmName("shipEmailProperty") get() = getShipEmail()
    val shipPhone: String @JvmName("shipPhoneProperty") get() = getShipPhone()
    val state: String @JvmName("stateProperty") get() = getState()
    val city: String @JvmName("cityProperty") get() = getCity()
    val pin: String @JvmName("pinProperty") get() = getPin()
    val address: String @JvmName("addressProperty") get() = getAddress()
    /**
     * The cart JSON is parsed again on every read and returns a new list each time. Changes to
     * that list are not stored until saveArrayList is called.
     */
    val getCartList: ArrayList<CartPojo> @JvmName("getCartListProperty") get() = getGetCartList()
}
