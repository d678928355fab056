/*
 * Static endpoint addresses for the portal pages and the API calls.
 */
package in.norvalix.umid;

public class Urls {
    public static final String SIGN_UP = "https://portal.example/index.php";
    /**
     * Fields other than SIGN_UP are non-final, so callers can reassign them at runtime.
     * WelcomeActivity loads LOGIN, posts to LOGIN_CHECK and checks geolocation origins against
     * most of these fields.
     */
    public static String LOGIN = "https://portal.example/index.php";
    public static String LOGIN_CHECK="https://portal.example/index.php";
    public static String SIGNUP="";
    public static  String WEBURL = "https://portal.example/index.php";
    public static String BASE_URL = "https://portal.example/index.php";
    public static String GPS = "https://fleet-beta.example/api/gps.php";
    public static String ForgetPassword="https://fleet-beta.example/api/forgot_password.php";
    public static String NOTIFICATION_URL = "https://fleet-beta.example/api/notifications.php";
}
