// Stand-in for the preference.support.compat library, which no registry serves (see README).
package preference.support.compat;

import android.content.res.TypedArray;
import android.content.res.XmlResourceParser;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

/**
 * A stand-in for the preference.support.compat library, which no registry serves: an
 * AppCompatActivity that lists the headers filled in by {@link #onBuildHeaders(List)} and shows the
 * PreferenceFragmentCompat of the chosen one, beside the list when {@link #onIsMultiPane()} is true,
 * in its place otherwise (back returns to the list).
 */
public class PreferenceActivityCompat extends AppCompatActivity {

    /** Holds the chosen header's fragment: a framework id that no preference layout uses. */
    private static final int CONTAINER_ID = android.R.id.tabcontent;

    /** android:title, android:summary, android:fragment of a &lt;header&gt;, in ascending id order. */
    private static final int[] HEADER_ATTRS = {
            android.R.attr.title, android.R.attr.summary, android.R.attr.fragment
    };

    private final List<PreferenceHeader> headers = new ArrayList<>();
    private ListView listView;
    private FrameLayout container;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        onBuildHeaders(headers);

        listView = new ListView(this);
        listView.setId(android.R.id.list);
        listView.setAdapter(new ArrayAdapter<PreferenceHeader>(this,
                android.R.layout.simple_list_item_2, android.R.id.text1, headers) {
            @Override
            public View getView(int position, View convertView, ViewGroup parent) {
                View view = super.getView(position, convertView, parent);
                PreferenceHeader header = getItem(position);
                ((TextView) view.findViewById(android.R.id.text1)).setText(header.title);
                ((TextView) view.findViewById(android.R.id.text2)).setText(header.summary);
                return view;
            }
        });
        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                switchToHeader(headers.get(position));
            }
        });
        container = new FrameLayout(this);
        container.setId(CONTAINER_ID);

        LinearLayout layout = new LinearLayout(this);
        layout.addView(listView, new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.MATCH_PARENT, 1));
        layout.addView(container, new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.MATCH_PARENT,
                onIsMultiPane() ? 2 : 1));
        setContentView(layout);

        getSupportFragmentManager().addOnBackStackChangedListener(new FragmentManager.OnBackStackChangedListener() {
            @Override
            public void onBackStackChanged() {
                showPanes();
            }
        });
        showPanes();
        // Two panes start with the first header's settings, as the framework's header list does.
        if (savedInstanceState == null && onIsMultiPane() && !headers.isEmpty()) {
            switchToHeader(headers.get(0));
        }
    }

    /** Fills target with the headers to list. */
    public void onBuildHeaders(List<PreferenceHeader> target) {
    }

    /** Whether the chosen header's settings are shown beside the list. */
    public boolean onIsMultiPane() {
        return false;
    }

    /** Whether this activity may show the fragment class named fragmentName. */
    protected boolean isValidFragment(String fragmentName) {
        return false;
    }

    /**
     * Adds to target one header for each &lt;header&gt; of the &lt;preference-headers&gt; XML resource
     * resid, with its android:title, android:summary and android:fragment.
     */
    public void loadHeadersFromResource(int resid, List<PreferenceHeader> target) {
        XmlResourceParser parser = getResources().getXml(resid);
        try {
            int type;
            while ((type = parser.next()) != XmlPullParser.END_DOCUMENT) {
                if (type == XmlPullParser.START_TAG && "header".equals(parser.getName())) {
                    TypedArray a = getResources().obtainAttributes(parser, HEADER_ATTRS);
                    PreferenceHeader header = new PreferenceHeader();
                    header.title = a.getText(0);
                    header.summary = a.getText(1);
                    header.fragment = a.getString(2);
                    a.recycle();
                    target.add(header);
                }
            }
        } catch (XmlPullParserException | IOException e) {
            throw new RuntimeException("Error parsing headers", e);
        } finally {
            parser.close();
        }
    }

    private void switchToHeader(PreferenceHeader header) {
        if (!isValidFragment(header.fragment))
            return;
        FragmentManager fm = getSupportFragmentManager();
        Fragment fragment = fm.getFragmentFactory().instantiate(getClassLoader(), header.fragment);
        FragmentTransaction transaction = fm.beginTransaction().replace(CONTAINER_ID, fragment);
        // One pane: the settings take the list's place and back brings the list back.
        if (!onIsMultiPane())
            transaction.addToBackStack(null);
        transaction.commit();
    }

    private void showPanes() {
        boolean shown = getSupportFragmentManager().getBackStackEntryCount() > 0;
        listView.setVisibility(onIsMultiPane() || !shown ? View.VISIBLE : View.GONE);
        container.setVisibility(onIsMultiPane() || shown ? View.VISIBLE : View.GONE);
    }
}
