/*
 * Editor for the list of POS server entries, each an IP address and port keyed by a POS number.
 * The list comes from the app's PosConnection, and the plus and minus buttons grow or shrink it
 * between 1 and 25 entries. The adapter holds the same list object, so edits typed into a card
 * land directly in the fragment's servers. Save writes every entry to shared preferences and
 * leaves; cancel leaves without writing. A long press asks for confirmation off the UI thread,
 * then runs a connection test reported through a progress dialog and a Snackbar.
 */
package pl.com.galnolix.android.gastrophone.ui;

import android.app.Activity;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Looper;
import android.text.Editable;
import android.text.InputFilter;
import android.text.Spanned;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.DefaultItemAnimator;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.google.android.material.snackbar.BaseTransientBottomBar;
import com.google.android.material.snackbar.Snackbar;

import java.util.ArrayList;
import java.util.logging.Level;

import pl.com.galnolix.android.commonui.RecyclerItemTouchListener;
import pl.com.galnolix.android.progress.UiDialogController;
import pl.com.galnolix.android.dialog.ConfirmDialogs;
import pl.com.galnolix.android.dialog.ProgressDialog;
import pl.com.galnolix.android.gastrophone.PosConnection;
import pl.com.galnolix.android.gastrophone.PosServer;
import pl.com.galnolix.android.gastrophone.R;
import pl.com.galnolix.android.gastrophone.TAppGastroPhone;

public class PosInstancesFragment extends Fragment {

    /**
     * Assigned in onViewCreated after the plus and minus listeners are attached; those listeners
     * read it only when clicked, by which time it is set.
     */
    private KitchenServerAdapter adapter;
    private SharedPreferences prefs;
    private EditText countEdit;
    /**
     * The same list instance is held by the adapter, so changes made through either are seen by
     * both.
     */
    private ArrayList<PosServer> servers;

    /**
     * Shows a progress dialog and starts connection test in separate thread (ensambling dialog, dialog controller and
     * press-to-retry call on fly).
     * Caller is in UI thread.
     *
     * @param act  Caller activity's reference
     * @param port port
     * @param ip   ip
     */
    public static void testConnection(final Activity act, final int port, final String ip) {
        // use caller activity reference to ensamble test dialog
        ProgressDialog prgrsDlg = new ProgressDialog(act);
        prgrsDlg.setTitle("Test połączenia...");
        // Not cancelable: it is closed only through the controller, in runConnectionTest's finally
        // block.
        prgrsDlg.setCancelable(false);
        prgrsDlg.show();
        // The controller wraps the dialog and activity so the worker thread started next can
        // update and dismiss it.
        final UiDialogController uiDlgCrtlr = new UiDialogController(prgrsDlg, act);

        (new Thread(() -> runConnectionTest(ip, port, uiDlgCrtlr, act), "Pos.ConnectionTest")).start();
    }

    /**
     * Snackbar retry action: restarts the whole test with the same address and port; the clicked
     * view is not used.
     */
    private static void retryConnectionTest(Activity act, int port, String ipAddress, View v) {
        testConnection(act, port, ipAddress);
    }

    /**
     * Starts connection test against kitchen server.
     * Called within separate thread. Controls UI with uiDlgCrtld (dialog controller) passed to it.
     *
     * @param uiDlgCrtld dialog controller
     * @param act        activity
     * @param ip         ip
     * @param port       port
     */
    private static void runConnectionTest(String ip, int port, final UiDialogController uiDlgCrtld, final Activity act) {
        // Any exception raised after the ping call starts, including one while showing the success
        // message, takes the error branch with its retry action.
        try {
            PosConnection.pingServer(ip, port, "GastroPhone TestConnection");
            uiDlgCrtld.showMessage("Połączono...");
            // The worker thread gets a Looper before the Snackbar is built on it.
            Looper.prepare();
            Snackbar.make(act.findViewById(android.R.id.content),
                    R.string.preferences_posconnection_test_establishedConnection, BaseTransientBottomBar.LENGTH_LONG).show();
        } catch (Exception e) {
            Looper.prepare();
            Snackbar.make(act.findViewById(android.R.id.content),
                    R.string.preferences_posconnection_test_error, BaseTransientBottomBar.LENGTH_LONG)
                    .setAction(R.string.preferences_posconnection_test_retry, view -> retryConnectionTest(act, port, ip, view))
                    .show();
        } finally {
            // Runs on both the success and the error path, so the non-cancelable dialog is
            // dismissed either way.
            uiDlgCrtld.dismissDialog();
        }
    }

    /**
     * Saves all server objects to app preferences.
     *
     * @return true if it could be saved
     */

    private boolean saveServers() {
        // Keys are built from each server's POS number: number 3 gives PosServer_3_IpAddress and
        // PosServer_3_PortNumber, while PosCount stores the list size.
        try {
            SharedPreferences.Editor editor = prefs.edit();
            editor.putInt("PosCount", servers.size());
            for (PosServer server : servers) {
                editor.putString("PosServer_" + server.getPosNumber() + "_IpAddress", server.getIpAddress());
                editor.putInt("PosServer_" + server.getPosNumber() + "_PortNumber", server.getPort());
            }
            // apply writes asynchronously, so true means the edits were queued without an
            // exception, not that they reached storage.
            editor.apply();
            return true;
        } catch (Exception e) {
            // On failure the error is logged at WARNING, and false keeps the user on this screen.
            TAppGastroPhone.getLogger().log(Level.WARNING, e.getMessage(), e);
            return false;
        }
    }

    /**
     * Pressing save button. Tries to save servers and returns
     *
     * @param view Button view
     */
    private void onSaveClicked(View view) {
        if (saveServers()) {
            // Leaves only after a successful save; PreferencesFragment put this fragment on the
            // back stack, so back returns to the preferences.
            getActivity().onBackPressed();
        }
    }

    /**
     * Reacts on cancel button clicked
     *
     * @param v view
     */
    private void onCancelClicked(View v) {
        // Leaves without calling saveServers, so nothing is written to preferences.
        getActivity().onBackPressed();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_pos_instances, container, false);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        // Fetched here, before any save click can reach saveServers, which writes through it.
        prefs = TAppGastroPhone.getApp().getPreferences();

        final ImageButton plus = view.findViewById(R.id.ksinstances_plus);
        final ImageButton minus = view.findViewById(R.id.ksinstances_minus);

        // Servers come from the app's PosConnection each time the view is created.
        this.servers = TAppGastroPhone.getInstance().getPosConnection().loadServers();

        countEdit = view.findViewById(R.id.ed_ksinstances);
        countEdit.setText(String.valueOf(servers.size()), TextView.BufferType.EDITABLE);
        // The count field is display-only; its value changes only through the plus and minus
        // buttons below.
        countEdit.setEnabled(false);
        // The same 1..25 bounds that the plus and minus handlers enforce.
        countEdit.setFilters(new InputFilter[]{new RangeInputFilter(1, 25)});

        plus.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                try {
                    String s = countEdit.getText().toString();
                    // Grows the list by one, up to 25 entries; the new server takes number size +
                    // 1, so with 3 servers it gets 4 and the field shows 4.
                    if (!s.equals("") && Integer.parseInt(s) < 25) {
                        servers.add(new PosServer(servers.size() + 1));
                        adapter.setServers(servers);
                        s = String.valueOf(servers.size());
                    }
                    countEdit.setText(s, TextView.BufferType.EDITABLE);
                } catch (Exception e) {
                }
            }
        });
        minus.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                try {
                    String s = countEdit.getText().toString();
                    // Shrinks the list from the end, never below one entry; with 1 entry the click
                    // only sets the same text back.
                    if (!s.equals("") && Integer.parseInt(s) > 1) {
                        servers.remove(servers.size() - 1);
                        adapter.setServers(servers);
                        s = String.valueOf(servers.size());
                    }
                    countEdit.setText(s, TextView.BufferType.EDITABLE);
                } catch (Exception e) {
                }
            }
        });

        //Some configuration to RecyclerView
        RecyclerView rvServers = view.findViewById(R.id.kitchenservers_list);
        rvServers.setHasFixedSize(true);
        rvServers.setLayoutManager(new LinearLayoutManager(getActivity()));
        rvServers.setItemAnimator(new DefaultItemAnimator());

        //Setting the adapter with the list
        adapter = new KitchenServerAdapter(servers);
        rvServers.setAdapter(adapter);

        Button cancel = view.findViewById(R.id.btn_cancel);
        Button save = view.findViewById(R.id.btn_save);

        cancel.setOnClickListener(this::onCancelClicked);
        save.setOnClickListener(this::onSaveClicked);

        // A tap does nothing; a long press starts the confirm-and-test sequence.
        rvServers.addOnItemTouchListener(new RecyclerItemTouchListener(getContext(), rvServers, new RecyclerItemTouchListener.OnItemClickListener() {
            @Override
            public void onItemClick(View view, int position) {
            }

            @Override
            public void onItemLongClick(View view, final int position) {
                (new Thread(() -> confirmTest(position))).start();
            }

            private void confirmTest(final int position) {
                // Runs on the thread started by the long press, so ask is called off the UI
                // thread; only a YES answer posts runTest back to the UI thread, where
                // testConnection expects to be called.
                if (TAppGastroPhone.getSettings().ask(getActivity(), "Testowanie", "Czy testować połączenie ze stanowiskiem?", false) == ConfirmDialogs.Answer.YES)
                    getActivity().runOnUiThread(() -> runTest(position));
            }

            private void runTest(final int position) {
                // Uses the position captured when the long press happened.
                final PosServer server = adapter.getServer(position);
                testConnection(getActivity(), server.getPort(), server.getIpAddress());
            }
        }));

    }


    /**
     * Accepts an edit only if the text that would result from it parses into range.
     * For 1..25, typing "6" after "2" gives 26 and is rejected. Deletions always go through,
     * because dropping the inserted text leaves the removal in place.
     */
    private class RangeInputFilter implements InputFilter {
        private final int min;
        private final int max;

        RangeInputFilter(int min, int max) {
            this.min = min;
            this.max = max;
        }

        /**
         * Bounds may be given in either order; for (25, 1) the same 1..25 range is accepted.
         */
        private boolean isInRange(int min, int max, int v) {
            return max > min ? v >= min && v <= max : v >= max && v <= min;
        }

        public CharSequence filter(CharSequence source, int start, int end, Spanned dest, int dstart, int dend) {
            try {
                // Builds the text the field would hold after the edit: the kept prefix, the
                // inserted slice, then the kept suffix. For dest 12 with the cursor at the end and
                // source 3, the result is 123.
                String result = dest.subSequence(0, dstart).toString()
                        + source.subSequence(start, end)
                        + dest.subSequence(dend, dest.length());
                int input = Integer.parseInt(result);
                if (isInRange(min, max, input))
                    return null;
            } catch (NumberFormatException nfe) {
            }
            // An empty string replaces the inserted text with nothing, while the earlier null
            // accepts the edit unchanged.
            return "";
        }
    }

    private class KitchenServerAdapter extends RecyclerView.Adapter<KitchenServerAdapter.KitchenServerViewHolder> {

        /**
         * Starts as the fragment's own list, which setServers passes back in, so both refer to one
         * list.
         */
        private ArrayList<PosServer> servers;

        //Constructor of the class
        KitchenServerAdapter(ArrayList<PosServer> servers) {
            this.servers = servers;
        }

        /**
         * Returns server object placed at definied position.
         *
         * @param position position
         * @return Server object
         */
        private PosServer getServer(int position) {
            return servers.get(position);
        }

        /**
         * Allows to refresh adapter
         *
         * @param servers Actual list of servers, properly filled
         */
        private void setServers(ArrayList<PosServer> servers) {
            this.servers = servers;
            // Rebinds every card; called after the list is grown or shrunk by one entry.
            notifyDataSetChanged();
        }

        @Override
        public KitchenServerViewHolder onCreateViewHolder(ViewGroup viewGroup, int i) {
            View v = LayoutInflater.from(viewGroup.getContext()).inflate(R.layout.card_kitchenserver, viewGroup, false);
            return new KitchenServerViewHolder(v);
        }

        @Override
        public void onBindViewHolder(KitchenServerViewHolder holder, int i) {
            PosServer server = servers.get(i);
            holder.portEdit.setText(String.valueOf(server.getPort()), TextView.BufferType.EDITABLE);
            holder.ipEdit.setText(String.valueOf(server.getIpAddress()), TextView.BufferType.EDITABLE);
        }

        @Override
        public int getItemCount() {
            return servers.size();
        }

        /**
         * Holds one card's fields. Its watchers and buttons resolve the server from
         * getAdapterPosition at the time of each event, so a recycled holder follows whatever
         * server it is currently bound to.
         */
        class KitchenServerViewHolder extends RecyclerView.ViewHolder {

            final EditText portEdit;
            final EditText ipEdit;
            final ImageButton lMinus;
            final ImageButton lPlus;

            KitchenServerViewHolder(View itemView) {
                super(itemView);
                portEdit = itemView.findViewById(R.id.etPort);
                ipEdit = itemView.findViewById(R.id.etIp);
                lMinus = itemView.findViewById(R.id.port_minus);
                lPlus = itemView.findViewById(R.id.port_plus);

                // The port may be typed from 1 to 65535.
                portEdit.setFilters(new InputFilter[]{
                        new RangeInputFilter(1, 65535)
                });


                ipEdit.addTextChangedListener(new TextWatcher() {

                    @Override
                    public void beforeTextChanged(CharSequence s, int start, int count, int after) {
                    }

                    public void onTextChanged(CharSequence s, int start, int before, int count) {
                    }

                    public void afterTextChanged(Editable s) {
                        String str = s.toString();
                        // An emptied field is ignored, so the server keeps its last non-empty
                        // address.
                        if (!str.equals("")) {
                            // Matches by POS number rather than by position, and updates every
                            // entry in the fragment's list that has that number.
                            Integer id = getServer(getAdapterPosition()).getPosNumber();
                            for (int i = 0; i < PosInstancesFragment.this.servers.size(); i++) {
                                if (PosInstancesFragment.this.servers.get(i).getPosNumber().equals(id))
                                    PosInstancesFragment.this.servers.get(i).setIpAddress(s.toString());
                            }
                        }
                    }
                });
                portEdit.addTextChangedListener(new TextWatcher() {

                    @Override
                    public void beforeTextChanged(CharSequence s, int start, int count, int after) {
                    }

                    public void onTextChanged(CharSequence s, int start, int before, int count) {
                    }

                    public void afterTextChanged(Editable s) {
                        String str = s.toString();
                        // Empty or unparsable text leaves the stored port unchanged.
                        if (!str.equals("")) {
                            try {
                                int n = Integer.parseInt(str);
                                Integer id = getServer(getAdapterPosition()).getPosNumber();
                                for (int i = 0; i < PosInstancesFragment.this.servers.size(); i++) {
                                    if (PosInstancesFragment.this.servers.get(i).getPosNumber().equals(id))
                                        PosInstancesFragment.this.servers.get(i).setPort(n);
                                }
                            } catch (NumberFormatException nfe) {
                            }
                        }
                    }
                });
                lPlus.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // For 8080 the field becomes 8081; at 65535, or with an empty field, the
                        // text is set back unchanged.
                        String s = portEdit.getText().toString();
                        if (!s.equals("")) {
                            int n = Integer.parseInt(s);
                            // Stops at 65535, the same upper limit as the filter.
                            if (n < 65535)
                                s = String.valueOf(n + 1);
                        }
                        // Setting the text runs the port watcher, which stores the new number on
                        // the server.
                        portEdit.setText(s);
                    }
                });
                lMinus.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // For 8080 the field becomes 8079; at 1 the text is set back unchanged.
                        String s = portEdit.getText().toString();
                        if (!s.equals("")) {
                            int n = Integer.parseInt(s);
                            // Stops at 1, the same lower limit as the filter, so the button
                            // never reaches 0.
                            if (n > 1)
                                s = String.valueOf(n - 1);
                        }
                        portEdit.setText(s);
                    }
                });
            }
        }
    }
}
