// Stand-in for the consent SDK's requirement (an outside service).
package consent;

public enum ConsentRequirement {
    /**
     * The app runs only after a yes.
     */
    YES_ONLY
}
