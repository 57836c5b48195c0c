// Stand-in for the consent SDK's status (an outside service).
package consent;

public enum ConsentStatus {
    UNKNOWN,
    USER_SAID_YES,
    USER_SAID_NO
}
