// Stand-in for the preference.support.compat library, which no registry serves (see README).
package preference.support.compat;

/**
 * A stand-in for the preference.support.compat library, which no registry serves: one header of
 * {@link PreferenceActivityCompat}'s list, read from a &lt;header&gt; of res/xml/preference_headers.
 */
public class PreferenceHeader {
    public CharSequence title;
    public CharSequence summary;
    /** Class name of the PreferenceFragmentCompat shown when this header is chosen. */
    public String fragment;
}
