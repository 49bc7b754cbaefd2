/*
 * Holds app-wide settings as mutable fields of one singleton: backend and image URL prefixes, key
 * strings for stored user values, a password pattern, numeric error codes, and lookup tables for
 * service types. Every field is a var, so any code in the module can reassign it, and all readers
 * then see the new value for the rest of the process. serviceName() and serviceIcon() fill their
 * maps when called and return the same shared instances. Both maps use the same service ids, so
 * one key finds both a label and its icon.
 */
package com.zalrelio.util

import android.app.Activity

import com.zalrelio.R
import com.zalrelio.pojo.CirclePojo

import java.util.ArrayList
import java.util.HashMap

object AppConstant {

    internal var USER_ROLE_VAL = "1"

    internal var PREF_NAME = "com.lakshyaprime.prefs"

    /**
     * Each image prefix ends in a slash, so a relative file path can be appended without adding
     * one.
     */
    internal var BASE_IMAGE_URL = "https://portal.example/panels/admin panel/images/"
    internal var BASE_CAT_IMAGE_URL = "http://portal.example/Shopping/Images/ProductCategory/"
    internal var BASE_PRODUCT_IMAGE_URL = "http://portal.example/Shopping/Images/ProductImages/"
    /**
     * The backend that every request is posted to; tests and the start point it at the stand-in.
     */
    internal var BASE_API_URL = "https://portal.example/api/"

    internal var DEFAULT_VALUE = ""

    //App keys for preference
    internal var DEVICE_ID = "device_id"
    /**
     * The string value, not the field name, is what identifies each entry. Some values differ from
     * their field names in spelling or case (REFERRAL_AMOUNT holds refferal_amount), so match on
     * the value when reading data saved under these keys.
     */
    internal var USER_ID = "user_id"
    internal var NAME = "name"
    internal var EMAIL = "email"
    internal var MOBILE = "mobile"
    internal var PASSWORD = "password"
    internal var First_Name = "first_name"
    internal var Last_Name = "last_name"
    internal var BALANCE = "balance"
    internal var BOOSTER_AMOUNT = "booster_amount"
    internal var REFERRAL_AMOUNT = "refferal_amount"
    internal var ADDRESS = "Address"
    internal var PICTURE = "Picture"
    internal var DATE_OF_BIRTH = "date_of_birth"
    internal var PACKAGE_ID = "package_id"
    internal var MEMBER_TYPE_ID = "member_type_id"
    internal var LOGO = "company_logo"
    internal var IMEIid = "IMEI"
    internal var IPADDRESS = "IPADDRESS"
    internal var STATE_ID = "State_Id"
    internal var CITY_ID = "City_Id"
    internal var CITY_NAME = "City_NAME"
    internal var STATE_NAME = "STATE_NAME"
    internal var DISTRICT_NAME = "DISTRICT_NAME"
    internal var PINCODE = "PINCODE"
    internal var SUPPORT_NUMBER = "suport_number"
    internal var TXN_PASSWORD = "txn_password"
    internal var IS_FIRST_TIME_LAUNCH = "IsFirstTimeLaunch"
    internal var REFFERAL_CODE = "referral_code"
    internal var IMAGE = "image"
    internal var ANDROID_ID = "Android_ID"
    internal var LOGGEDINFROM = "logged_in_from"
    internal var REFRESH_REQUIRED = "refresh"
    internal var CLIENT_TOKEN = "CLIENT_TOKEN"

    //Regex Patterns
    internal var EMAIL_REGEX = "[A-Z0-9a-z._%+-]+@[A-Za-z0-9.-]+\\.[A-Za-z]{2,4}"
    /**
     * Three lookaheads each require, somewhere in the string, a lowercase letter, a digit and one
     * of #?!@$%^&*-, and .{6,} sets a minimum length of six; uppercase is not required. So abc12!
     * passes, abc123 fails for lack of a symbol, and ab1! fails on length. The \$ is a Kotlin
     * escape that reaches the regex as an end anchor, while the start is left unanchored.
     */
    internal var PASSWORD_REGEX = "(?=.*?[a-z])(?=.*?[0-9])(?=.*?[#?!@\$%^&*-]).{6,}\$"
    /**
     * Process-wide list, shared by every caller for the life of the process.
     */
    internal val ACTIVITIES : ArrayList<Activity> = ArrayList()

    //App Error codes
    internal var EMPTY_EMAIL_ERROR = 1001
    internal var INVALID_EMAIL_ERROR = 1002
    internal var EMPTY_PASSWORD_ERROR = 1003
    internal var LOGIN_FAILURE = 1004

    internal var EMPTY_FIRST_NAME_ERROR = 1005
    internal var EMPTY_SURNAME_ERROR = 1006
    internal var EMPTY_MOBILE_ERROR = 1007
    internal var INTERNET_FAILURE = 1009
    internal var EMPTY_USER_ID_ERROR = 1010
    internal var INVALID_MOBILE_ERROR = 1011
    internal var EMPTY_TRANSACTION_PASSWORD_ERROR = 1012
    internal var INVALID_TRANSACTION_PASSWORD = 1013
    internal var EMPTY_AMOUNT_ERROR = 1014
    internal var EMPTY_PAYMENT_ERROR = 1015


    /**
     * No field here holds 1008 or 1018 to 1021, so the numbering skips those values. A new code
     * must not reuse one already listed if callers tell errors apart by value.
     */
    internal var UNSUFFICIENT_AMOUNT_ERROR = 1016
    internal var EMPTY_OTP_ERROR = 1017
    internal var EMPTY_CONFIRM_PASSWORD_ERROR = 1022

    internal var REG_NO_MATCH_PASSWROD= 1023
    internal var TERM_CHECK_ERROR= 1024
    internal var AMOUNT_LESS_THAN_10_MESSAGE= 1025
    internal var AMOUNT_ZERO_ERROR= 1026
    internal var CIRCLE_ERROR= 1027
    internal var EMPTY_SUBSCRIBER_ID= 1028
    internal var INVALID_SUBSCRIBER_ID_ERROR= 1029
    internal var INVALID_ACCOUNT_ERROR= 1030
    internal var INVALID_LANDLINE_ERROR= 1031
    internal var INVALID_CONSUMER_NUMBER_ERROR= 1032
    internal var INVALID_BILL_GROUP_ERROR= 1033
    internal var INVALID_POLICY_ERROR= 1034
    internal var INVALID_DOB_ERROR= 1035
    internal var EMPTY_OLD_PASSWORD= 1036
    internal var EMPTY_NEW_PASSWORD= 1037
    internal var EMPTY_CONFIRM_PASSWORD= 1038
    internal var NO_MATCH_PASSWROD= 1039
    internal var EMPTY_SPONSER_ID= 1040
    internal var EMPTY_NAME_ERROR_MESSAGE= 1041
    internal var EMPTY_ADDRESS_ERROR_MESSAGE= 1042
    internal var EMPTY_CITY_ERROR_MESSAGE= 1043
    internal var EMPTY_STATE_ERROR_MESSAGE= 1044
    internal var EMPTY_DISTRICT_ERROR_MESSAGE= 1045
    internal var EMPTY_PINCODE_ERROR_MESSAGE= 1046
    internal var EMPTY_PACKAGE_ERROR_MESSAGE= 1047
    internal var EMPTY_PAN_ERROR_MESSAGE= 1048
    internal var EMPTY_AADHAR_ERROR_MESSAGE= 1049
    internal var EMPTY_GENDER_ERROR_MESSAGE= 1050
    internal var EMPTY_DOB_ERROR_MESSAGE= 1051
    internal var EMPTY_PAYMENT_ERROR_MESSAGE= 1052
    internal var EMPTY_CHEQUE_ERROR_MESSAGE= 1053
    internal var EMPTY_BANK_ERROR_MESSAGE= 1054
    internal var EMPTY_CHEQUE_DATE_ERROR_MESSAGE= 1055
    internal var EMPTY_FROM_DATE_ERROR_MESSAGE= 1056
    internal var EMPTY_TO_DATE_ERROR_MESSAGE= 1057
    internal var EMPTY_CARE_OF_ERROR_MESSAGE= 1058
    internal var EMPTY_ACCOUNT_NO_ERROR_MESSAGE= 1059
    internal var EMPTY_IFSC_ERROR_MESSAGE= 1060
    internal var EMPTY_BRANCH_ERROR_MESSAGE= 1061
    internal var EMPTY_NOMINEE_NAME_ERROR_MESSAGE= 1062
    internal var EMPTY_NOMINEE_RELATION_ERROR_MESSAGE= 1063
    internal var EMPTY_NOMINEE_DOB_ERROR_MESSAGE= 1064
    internal var EMPTY_NOMINEE_AGE_ERROR_MESSAGE= 1065
    internal var EMPTY_WALLET_ERROR_MESSAGE= 1066
    internal var EMPTY_TO_MEMBER_ERROR_MESSAGE= 1067
    internal var EMPTY_LANDMARK_ERROR_MESSAGE= 1068
    internal var REMARK_MODE_ERROR= 1069
    internal var EMPTY_COMPANY_ERROR_MESSAGE= 1070
    internal var EMPTY_OUTLET_NAME_ERROR_MESSAGE= 1071
    internal var EMPTY_BENEFICIARY_NAME_ERROR_MESSAGE= 1072

    internal var EMPTY_CONFIRM_AMOUNT_ERROR = 1073
    internal var EMPTY_TOTAL_PAY_AMOUNT_ERROR = 1074
    internal var NO_MATCH_AMOUNT_AND_CONFIRM_AMOUNT_PASSWROD = 1075
    internal var EMPTY_STATE_ERROR = 1076
    internal var EMPTY_CITY_ERROR = 1077
    internal var EMPTY_ADDRESS1_ERROR = 1078
    internal var EMPTY_ZIP_ERROR = 1079
    internal var EMPTY_PRODUCT_ERROR_MESSAGE = 1080
    internal var EMPTY_DELIVER_BY_ERROR_MESSAGE = 1081
    internal var EMPTY_QTY_ERROR_MESSAGE = 1082
    internal var EMPTY_BASE_64_MESSAGE = 1083



    /**
     * Both maps start empty and stay empty until the matching function below runs, so reading a
     * field directly before that yields no entries.
     */
    var serviceName = HashMap<String, String>()
    var serviceIcon = HashMap<String, Int>()
    /**
     * Starts empty, and no method in this object adds to it, so its contents come only from other
     * code.
     */
    var circleList = ArrayList<CirclePojo>()

    /**
     * Puts the ten id-to-label pairs on every call. Because put replaces the value for an existing
     * key, repeat calls still leave ten entries rather than duplicates, but they also overwrite
     * any label a caller changed for those ids. Returns the shared map itself, so edits made
     * through the result are seen by every other caller.
     */
    fun serviceName(): HashMap<String, String> {
        serviceName.put("1", "Mobile")
        serviceName.put("3", "Datacard")
        serviceName.put("5", "DTH")
        serviceName.put("6", "Landline")
        serviceName.put("7", "Electricity")
        serviceName.put("8", "Gas")
        serviceName.put("9", "Insurance")
        serviceName.put("15", "Cable")
        serviceName.put("16", "Metro")
        serviceName.put("17", "Water")

        return serviceName
    }

    /**
     * Uses the same ids as serviceName(), so for id "7" one map gives Electricity and the other
     * gives R.drawable.ic_electicity. Values are drawable resource ids, not images. Adding a
     * service means adding its id to both functions to keep the maps aligned.
     */
    fun serviceIcon(): HashMap<String, Int> {
        serviceIcon.put("1", R.drawable.ic_prepaid)
        serviceIcon.put("3", R.drawable.ic_datacard)
        serviceIcon.put("5", R.drawable.ic_monitor)
        serviceIcon.put("6", R.drawable.ic_telephone)
        serviceIcon.put("7", R.drawable.ic_electicity)
        serviceIcon.put("8", R.drawable.ic_gas)
        serviceIcon.put("9", R.drawable.ic_insurance)
        serviceIcon.put("15", R.drawable.ic_cable_tv)
        serviceIcon.put("16", R.drawable.ic_train)
        serviceIcon.put("17", R.drawable.ic_water)
        return serviceIcon
    }

}
