/*
 * Collects the SDK's shared values in one object. These are numeric error codes, string tags and
 * keys for fragments, dialogs and stored entries, event and screen names, API labels, request
 * codes, time spans, validation regexes and two lookup maps. Most members are compile-time const
 * strings or numbers and are inlined where they are used. Three vals (the device description and
 * the two maps) are built once, when the object is first initialized. Three members are vars, so
 * their values can change while the app runs. Only one member is defined from another (the
 * locked-account error alias), so the values can be read in any order.
 */
package com.valraren.gamesdk.utils

import android.os.Build

object Constants {
    const val CLICK_FLOAT_BUTTON = "float_button"

    ///////////////////////////////////ERROR/////////////////////////////////////////////////
    const val ERROR_CODE_DUPLICATED_ACCOUNT = -30
    const val ERROR_CODE_SESSION_EXPIRED = -2
    const val ERROR_CODE_WRONG_PASSWORD = -53
    const val ERROR_CODE_ACCOUNT_NOT_ACTIVE = -49
    const val ERROR_CODE_EMAIL_NOT_ACTIVE = -48
    /**
     * Alias of ERROR_CODE_EMAIL_NOT_ACTIVE, so both names equal -48. A comparison with either name
     * matches the same code, and a when branch listing both acts as a single case.
     */
    const val ERROR_CODE_LOCKED_ACCOUNT = ERROR_CODE_EMAIL_NOT_ACTIVE
    const val ERROR_CODE_MOBILE_NOT_ACTIVE = -701
    const val ERROR_CODE_LIMITED_SERVICE = -102
    const val ERROR_CODE_PRE_RELEASE = -303

    const val ERROR_CODE_MOBILE_EXISTED = -700
    /**
     * Unlike the other error codes here, this one is positive (234). Code that treats only
     * negative values as errors would pass over it.
     */
    const val ERROR_CODE_UPDATE_INFO_ACCOUNT = 234
    // Fragment Dialog
    const val TAG_DETAIL_DIALOG = "TAG_DETAIL_DIALOG"
    const val TAG_DETAIL_DIALOG_KOL = "TAG_DETAIL_DIALOG_KOL"
    const val TAG_DIALOG = "TAG_DIALOG"
    const val TAG_DIALOG_WEBVIEW = "TAG_DIALOG_WEBVIEW"
    /**
     * FRAGMENT_NAME is a key name. Each frag_* value below is a distinct string, so branching on
     * one of them cannot pick the wrong screen.
     */
    const val FRAGMENT_NAME = "fragment_name"
    const val FRAGMENT_DIALOG_KOL = "frag_dialog_kol"
    const val FRAGMENT_DIALOG = "frag_dialog"
    const val FRAGMENT_DIALOG_WEBVIEW = "frag_dialog_webview"
    const val FRAGMENT_PAYMENT = "frag_payment"
    const val FRAGMENT_SHOW_IMAGE_LOGIN = "frag_show_image_login"
    const val FRAGMENT_SHOW_IMAGE_CALL = "frag_show_image_call"
    const val FRAGMENT_SHOW_INGAME_BUTTON = "frag_show_ingame_button"
    const val FRAGMENT_UPDATE_INFORMATION = "frag_update_information"
    const val FRAGMENT_DELETE_USER_INFO = "frag_delete_user_info"
    const val FRAGMENT_DELETE_USER_INPUT_PASSWORD = "frag_delete_user_input_password"
    const val FRAGMENT_GUEST_REGISTER = "frag_guest_register"
    /**
     * These keys carry the com.valraren.gamesdk prefix, which keeps them apart from unprefixed
     * keys stored in the same place.
     */
    const val SPLAY_USER_PW = "com.valraren.gamesdk.user_pw"
    const val SPLAY_USER_NAME = "com.valraren.gamesdk.user_name"
    const val SPLAY_USER_NAME_LIST = "com.valraren.gamesdk.user_name.list"
    const val SPLAY_TRANSACTION_ERROR = "com.valraren.gamesdk.transaction.error"
    const val SPLAY_TRANSACTION_RESULT = "com.valraren.gamesdk.transaction.result"

    /**
     * Declared var rather than const, so any code can reassign it at runtime. Readers get the
     * value current at read time because it is not inlined at compile time.
     */
    var SPLAY_PROFILE_UPDATE = "com.valraren.gamesdk.create.fast_login"
    var SPLAY_VIEW_GUEST_LOGIN_PROFILE = "com.valraren.gamesdk.view.fast.login.profile"


    /**
     * Also a var, so the same runtime reassignment rule as the two keys above applies here.
     */
    var SPLAY_POPUP_NOTIFY = "com.valraren.gamesdk.view.popup.notify"
    ////////// KEY TRACKING //////////
    const val KEY_TRACKING_DATA = "KEY_TRACKING_DATA"
    const val KEY_RETENTION = "KEY_RETENTION"
    const val KEY_TIMER = "KEY_TIMER"
    const val KEY_THINKING_DATA = "thinkingdata"
    const val KEY_ACCOUNT_JOINED = "account_joined"


    const val ID = "id"
    const val SPLAY_MOBILE = "splay_mobile"
    const val MOBILE = "mobile"
    const val EMPTY_STRING = ""
    const val SDK_REVIEW_URL = "sdkReviewUrl"
    const val FANPAGE_URL = "fanpageUrl"
    const val GROUP_URL = "groupUrl"
    const val WEBSITE_URL = "websiteUrl"
    const val MESSAGER_URL = "messagerUrl"

    ///////////////////////// Ranking Screen ////////////////////////////////
    const val HAS_RANKING = "hasRanking"
    const val RANK_GROUP = "rankGroup"
    const val RANK_POWER = "rankPower"
    const val RANK_LEVEL = "rankLevel"
    /**
     * The request codes 10001 and 10024 differ, so a result callback that switches on the request
     * code can tell these two flows apart.
     */
    const val RC_REQUEST_IAP = 10001
    const val RC_REQUEST_LOGIN = 10024
    const val SUCCESS = "success"
    const val ERROR = "error"
    const val CANCEL = "cancel"
    const val UPDATE_ACCOUNT_INFO_ALERT = "com.splay.update.account.info"
    const val LOCAL = "local"
    const val WEB_LINK = "link"
    /**
     * Built once when Constants is first initialized, by joining manufacturer, model and Android
     * release with single spaces. It cannot be const because the Build fields are only known at
     * runtime.
     */
    val OS_VERSION = "${Build.MANUFACTURER} ${Build.MODEL} ${Build.VERSION.RELEASE}"
    const val LINKURL = "LINKURL"
    const val WEBVIEW_LINK = "WEBVIEW_LINK"
    const val TYPE_DIALOG = "type_dialog"
    const val TYPE_DIALOG_FRAG = "type_dialog_frag"
    const val TITLE_DIALOG = "title_dialog"
    const val MESSAGE_DIALOG = "message_dialog"
    const val CONNECTION_ERROR = "connection_error"
    const val ERROR_SUGGESTION_EMPTY = "suggestion_names_empty"
    const val JSON_EXCEPTION = "json_exception"

    /**
     * Each of these suffixes starts with an underscore, like KEY_ itself. Appending one to a base
     * string therefore adds exactly one underscore separator.
     */
    const val KEY_TIME = "_time"
    const val KEY_NUMBER = "_number"
    const val KEY_EMAIL = "_email"
    const val KEY_PHONE = "_phone"
    const val KEY_ = "_"
    const val STRING_DOT = "."

    //============ Guest Account ==================//
    const val ROLE_ID = "role_id"
    const val ROLE_NAME = "role_name"
    const val SERVER_ID = "server_id"
    const val SUPPORT_FOOTER = "support_footer"
    const val PLAYER_USERNAME = "player_username"
    const val PLAYER_DATETIME = "player_datetime"
    const val GUARDIAN_USER_NAME = "guardian_user_name"
    const val GUARDIAN_DATE_TIME = "guardian_date_time"
    const val GUARDIAN_PHONE_NUMBER = "guardian_phone_number"
    const val TIME_DATE = "time_date"
    const val FACEBOOK_ACCOUNT = "facebook"
    const val GUEST_ACCOUNT = "guest_account"
    const val GOOGLE_ACCOUNT = "google"
    const val SPLAY_ACCOUNT = "splay_account"

    //================FROM push popup===========//
    const val FROM_PUSH_POPUP = "from_push_popup"
    const val POPUP_NOTIFY_APP = "popup_notify_app"

    //============ EVENT NAME =====================//
    const val SCREEN_LOGIN = "login"
    const val SCREEN_MOBILE_REGISTER = "mobile_register"
    const val SCREEN_CONFIRM_MOBILE = "confirm_mobile"
    const val SCREEN_FORGOT_PASSWORD1 = "forgot_password_1"
    const val SCREEN_FORGOT_PASSWORD2 = "forgot_password_2"
    const val SCREEN_FORGOT_PASSWORD3 = "forgot_password_3"
    const val SCREEN_FORGOT_PASSWORD = "forgot_password"
    const val SCREEN_GUEST_LOGIN_REGISTER = "guest_login_register"
    const val SCREEN_IAP = "iap"
    const val SCREEN_MISSING_INFO = "missing_info_account"
    const val SCREEN_SUPPORT_DIALOG = "support_dialog"
    const val SCREEN_ACCOUNT_REGISTER = "account_register"
    const val SCREEN_REGISTER_SUCCESS = "register_success"
    const val SCREEN_DUPLICATE_USERNAME = "duplicate_username"
    const val SCREEN_GUEST_LOGIN_INFO = "guest_account_info"
    const val SCREEN_USER_INGAMEBUTTON = "user_ingame_button"

    //================REFRESH DIALOG =========================//
    const val DIALOG_GUEST_ACC = "guest_account_dialog"
    const val DIALOG_LOCKED_ACC = "locked_account_dialog"
    const val DIALOG_UDPATE_ACC = "update_account_dialog"
    const val DIALOG_GUEST_ACC_PAYMENT = "guest_account_payment_dialog"

    const val VTC_COMPLETE_DISPLAY_SDK = "vtc_complete_display_sdk"
    const val VTC_COMPLETE_FIRST_LOGIN = "vtc_complete_first_login"
    const val VTC_COMPLETE_LOGIN_CLICK = "vtc_complete_login_click"
    const val VTC_COMPLETE_REGISTRATION_CLICK = "vtc_complete_registration_click"
    const val VTC_COMPLETE_SUGGEST_NAME = "vtc_complete_suggest_name"
    const val VTC_COMPLETE_DELETE_ACCOUNT = "vtc_complete_delete_account"
    const val VTC_SUGGEST_CANCEL = "vtc_suggest_cancel"
    const val VTC_LOAD_SDK_ERROR = "vtc_load_sdk_error"
    const val VTC_USER_RETENTION = "vtc_user_retention"
    const val VTC_USER_RETENTION_R1 = "vtc_user_retention_r1"
    const val VTC_USER_RETENTION_R3 = "vtc_user_retention_r3"
    const val VTC_USER_RETENTION_R7 = "vtc_user_retention_r7"
    const val VTC_USER_RETENTION_R30 = "vtc_user_retention_r30"
    const val CHECK_USER_RETENTION = "check_user_retention"
    const val RETENTION_DAY = "retention_day"

    //============== NEW API ================== //
    const val API_CHECK_LAST_DIGIT = "api_check_last_digit"
    const val API_CHECK_DEVICE = "api_check_device"
    const val API_VERIFY_OTP = "api_verify_otp"
    const val API_GET_USER_INFO = "api_user_info"
    const val API_CONFIRM_MOBILE = "api_confirm_mobile"
    const val API_SUBMIT_ISSUE = "api_submit_issue"
    const val API_GET_CONFIG = "api_get_config"
    const val API_GET_ANNOUNCEMENT = "api_announcement"
    const val API_GET_SUPPORT_INFO = "api_support_info"
    const val API_LOG_OUT = "api_log_out"
    const val API_GET_BALANCE = "api_get_balance"
    const val API_GG_LOGIN = "api_google_login"
    const val API_REGISTER_ACCOUNT = "api_register_account"
    const val API_REGISTER_MOBILE = "api_register_mobile"
    const val API_REGISTER_GUEST_LOGIN = "api_register_guest_login"
    const val API_SPLAY_LOGIN = "api_splay_login"
    const val API_SPLAY_PAYMENT = "api_pay_splay"
    const val API_FB_LOGIN = "api_facebook_login"
    const val API_UPLOAD_IMAGE = "api_upload_image"
    const val API_SAVE_INVITED_LIST = "api_save_invited_list"
    const val API_GET_INVITED_FB_LIST = "api_get_invited_fb"
    const val API_RESET_PASS_EMAIL = "api_reset_pass_email"
    const val API_RESET_PASS_MOBILE = "api_reset_pass_mobile"
    const val API_DELETE_USER = "api_delete_user"
    const val API_DELETE_USER_BY_EMAIL = "api_delete_user_by_email"
    const val API_DELETE_USER_BY_MOBILE = "api_delete_user_by_mobile"
    const val API_GET_WEB_PURCHASES = "api_get_w_purchases"
    const val API_SAVE_WEB_PURCHASES = "api_save_w_purchases"
    const val API_GUEST_LOGIN = "api_guest_login"
    const val API_LOG_IAP = "api_log_iap"


    //============ ARGUMENT =====================//
    const val ERROR_STRING = "com.splay.gamesdk.error"
    const val CALL_BACK = "call_back"
    const val ORDER_ID = "order_id"
    const val PRODUCT_ID = "product_id"
    const val QUERY_IAP = "query_iap"
    const val CONSUME_IAP = "consume_iap"

    const val COUNT_TINTUC = "count_tintuc"
    const val COUNT_SUKIEN = "count_sukien"
    const val DATA_FORCE_UPDATE = "data_force_update"
    const val DATE_TIME_UPDATE = "date_time_update"
    /**
     * A Long zero (0L), so it fits Long-typed defaults without conversion.
     */
    const val DEFAULT_VALUE = 0L


    //============ OTHER VARIABLES =================//
    const val TYPE_HTTP = "http"
    const val TYPE = "type"
    const val TYPE_BUTTON_IN_GAME = "button-in-game"
    const val OPEN_TYPE_BROWSER = "browser"
    const val OPEN_TYPE_WEBVIEW = "web-view"
    const val SPLAY_LOGIN_METHODS = "com.valraren.gamesdk.login.methods"
    /**
     * These values are counts of seconds: 24 × 3600 = 86400 for a day and 3600 for an hour.
     * Multiply by 1000 before comparing them with millisecond timestamps.
     */
    const val ONE_DAY = 86400
    const val ONE_HOUR = 3600
    const val LAST_DIGITS = "com.valraren.last.digits"
    const val OTP = "com.valraren.otp"
    const val SPLAY_USER_ID = "com.valraren.gamesdk.user_id"
    const val SPLAY_USER_SESSION = "com.valraren.gamesdk.user"
    const val ACCOUNT_ID = "account_id"
    const val SPLAY_USER_PHONE_CCP = "com.valraren.gamesdk.user_phone.cpp"

    //RE LOGIN
    const val USER_NAME_UPDATE = "user_name_update"
    const val PHONE_NUMBER_UPDATE = "phone_number_update"


    //==================== POPUP ===========================
    const val TYPE_POPUP = "popup"


    ///=======================Regex=====================//////
    const val REGEX_PW = "^(?=.*[A-Za-z])(?=.*\\d)[A-Za-z\\d\\|!#$%&/()=?@{}.;,'<>_~`+-:\"*\\[\\]^\\\\]{6,32}\$"
    /**
     * Anchored at both ends, so the whole input must be 4 to 30 ASCII letters or digits. For
     * example, "abc" fails on length, "ab_12" fails on the underscore and "Player01" passes.
     */
    const val REGEX_USERNAME = "^[A-Za-z0-9]{4,30}$"

    const val TYPE_POPUP_WHEN_CALL = "trigger-banner"
    const val URL_LINK_KOL = "url_link_kol"

    /**
     * Each value is a different power of two (1, 2, 4, 8, 16, 32), so several names can be
     * combined into one integer with bitwise or and each tested back with bitwise and. For
     * example, start plus click gives 1 or 4 = 5, and 5 and 4 is nonzero. A name not in the map
     * returns null.
     */
    val ta_map = mapOf(
        "ta_app_start" to 1,
        "ta_app_end" to 2,
        "ta_app_view" to 8,
        "ta_app_click" to 4,
        "ta_app_crash" to 16,
        "ta_app_install" to 32
    )


    const val TYPE_SECURITY_ALERT = "SECURITY_ALERT"

    /**
     * The keys are the same codes LocaleManager uses, including "in" for Indonesian. Each value is
     * that language's name in its own script. mapOf keeps insertion order, so iteration yields the
     * languages in the order listed, and a code missing from the map returns null.
     */
    val languageMap = mapOf(
        "km" to "ភាសាខ្មែរ",
        "vi" to "Tiếng Việt",
        "en" to "English",
        "th" to "ภาษาไทย",
        "in" to "Bahasa Indonesia",
        "zh" to "中文"
    )

    const val PRIVACY = "privacy"
    const val TOS = "tos"
}
