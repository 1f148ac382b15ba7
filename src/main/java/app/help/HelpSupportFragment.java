/*
 * Lets the user pick a support topic, add a comment and file a help ticket. onCreateView inflates
 * the layout, and setupViews wires a speech-input tap on the comment field, fills a radio list
 * with the keys of ScreeningUtils.helpSupportCodes, and hooks the report button to reportIssue.
 * reportIssue reads the chosen code from DiseaseRadioAdapter's static selection and stores a
 * help_tickets row whose message is JSON. It then starts InternetService when a network is up,
 * leaves the screen and clears the selection.
 */
package app.help;

import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.Toast;

import androidx.fragment.app.Fragment;

import com.j256.ormlite.dao.RuntimeExceptionDao;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

import logging.ErrorLogger;
import app.util2.ScreeningUtils;
import org.daldanex.ncd.anm.MainActivity;
import org.daldanex.ncd.base.services.InternetService;
import org.daldanex.ncd.common.ormlite.help_tickets;
import org.json.JSONException;
import org.json.JSONObject;

public class HelpSupportFragment extends Fragment {
    private ListView supportListView;
    private DiseaseRadioAdapter topicAdapter;
    private EditText commentEdit;
    private Button reportButton;
    /**
     * Obtained in setupViews and used by reportIssue to save each ticket.
     */
    private RuntimeExceptionDao<help_tickets, Integer> ticketDao;

    private void setupViews(View root) {
        commentEdit = (EditText) root.findViewById(org.daldanex.ncd.anm.R.id.edittext_comment);
        commentEdit.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                // A tap on the right-hand drawable of the comment field starts input for the remarks
                if (event.getAction() == MotionEvent.ACTION_UP &&
                        event.getRawX() >= commentEdit.getRight() -
                                commentEdit.getCompoundDrawables()[2].getBounds().width()) {
                    // Passes 1017 and the remarks label to the speech helper; returning true
                    // consumes the tap, so other touches still reach the text field.
                    ScreeningUtils.startSpeechInput(1017, getActivity().getApplication().getString(org.daldanex.ncd.anm.R.string.remarks), MainActivity.getInstance2());
                    return true;
                }
                return false;
            }
        });
        ticketDao = MainActivity.getInstance2().getDatabaseHelper().getHelpTicketsDao();

        // Topic labels are the map's keys, in HashMap iteration order, which is unspecified.
        ArrayList<String> supportTopics = buildSupportTopics();

        reportButton = (Button) root.findViewById(org.daldanex.ncd.anm.R.id.button_report);
        reportButton.setOnClickListener(v -> reportIssue(v));

        supportListView = (ListView) root.findViewById(org.daldanex.ncd.anm.R.id.helpSupport_listview);
        topicAdapter = new DiseaseRadioAdapter(supportTopics);
        supportListView.setAdapter(topicAdapter);
        // Runs after setAdapter, because the height is fitted from the adapter's items.
        ScreeningUtils.fitListViewHeight(supportListView, topicAdapter);
    }
    private void reportIssue(View v) {
        String comment = commentEdit.getText().toString();
        // The selection lives in DiseaseRadioAdapter's static state, not in this fragment; 0 means
        // no topic chosen.
        int supportCode = DiseaseRadioAdapter.getSelectedCode();
        if (supportCode != 0) {
            JSONObject message = new JSONObject();
            // On a JSONException the error is logged and the ticket is still saved with whatever
            // fields were put.
            try {
                message.put("supportKey", supportCode);
                message.put("comments", comment);
                message.put("anmId", MainActivity.getInstance2().getAnmId());
            } catch (JSONException e) {
                new ErrorLogger("JSON Exception help data save", e);
            }
            help_tickets ticket = new help_tickets();
            ticket.setMessage(message.toString());
            ticket.setSubcenterId(ScreeningUtils.getSubcenter());
            ticket.setCreatedTime(new Date());
            // A new random UUID per report, so createOrUpdate adds a new row each time.
            ticket.setId(UUID.randomUUID().toString());
            ticketDao.createOrUpdate(ticket);
            Context application = getActivity().getApplication();
            ConnectivityManager connMgr = (ConnectivityManager) application.getSystemService(Context.CONNECTIVITY_SERVICE);
            NetworkInfo networkInfo = connMgr.getActiveNetworkInfo();
            // InternetService is started only when a network is connected or connecting; otherwise
            // the ticket is only stored locally here.
            if (networkInfo != null && networkInfo.isConnectedOrConnecting()) {
                Intent serviceIntent = new Intent(application, InternetService.class);
                application.startService(serviceIntent);
            }
            Toast.makeText(requireContext(),org.daldanex.ncd.anm.R.string.issue_reported,Toast.LENGTH_LONG).show();
            // After saving, switches to screen 1 and resets the static selection so the next visit
            // starts with no topic chosen.
            MainActivity.getInstance2().showScreen(1,null);
            DiseaseRadioAdapter.clearSelection();
        }
        else {
            // With no topic chosen nothing is saved; the user is only prompted to select one.
            Toast.makeText(requireContext(),org.daldanex.ncd.anm.R.string.select,Toast.LENGTH_LONG).show();
        }
    }

    private ArrayList<String> buildSupportTopics() {
        HashMap keyMap = ScreeningUtils.helpSupportCodes;
        ArrayList<String> topicList = new ArrayList<>();
        // The map is raw-typed, so each key is cast to String, and a non-String key would throw
        // ClassCastException.
        for(Map.Entry entry : (Set<Map.Entry>) keyMap.entrySet()) {
            topicList.add((String) entry.getKey());
        }
        return topicList;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View root = inflater.inflate(org.daldanex.ncd.anm.R.layout.help_and_support, container, false);
        setupViews(root);
        return root;
    }
}
