/*
 * A Gson type token that carries the ArrayList<CartPojo> element type for reading back the saved
 * cart.
 */
package com.galrito.healper

import com.google.gson.reflect.TypeToken
import com.galrito.model.CartPojo
import java.util.ArrayList

internal class SessionManagerCartListType : TypeToken<ArrayList<CartPojo>>()
