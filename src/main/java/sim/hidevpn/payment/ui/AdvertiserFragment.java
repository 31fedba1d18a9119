/*
 * Shows a fixed list of offer sources in a RecyclerView and opens the matching screen or page when
 * one is tapped. Taps go from the adapter to advertiserListener, which first checks the connection
 * status held by App. Any status other than DISCONNECTED shows a dialog offering to stop the VPN
 * service instead. The list is static and shared by every instance, and the fragment keeps no
 * other state.
 */
package sim.hidevpn.payment.ui;

import android.content.DialogInterface;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import java.util.Arrays;
import java.util.List;

import sim.hidevpn.App;
import sim.hidevpn.R;
import sim.hidevpn.connection.ConnectionManager;
import sim.hidevpn.connection.ConnectorService;
import sim.hidevpn.payment.adapter.AdvertiserAdapter;
import sim.hidevpn.payment.model.Advertiser;
import sim.hidevpn.utils.LinkOpener;
import sim.hidevpn.views.HeaderItemDecoration;

public class AdvertiserFragment extends Fragment {
    /**
     * Display order follows this list, not the ids: the entry with id 4 comes first. The listener
     * dispatches on id, so reordering entries only changes where each one is shown.
     */
    private static final List<Advertiser> advertisers = Arrays.asList(
            new Advertiser(4, "hideman", "Nimbus FREE"),
            new Advertiser(0, "tapjoy", "Tapjoy offerwall"),
            new Advertiser(1, "fyber", "Fyber offerwall"),
            new Advertiser(2, "supersonic", "Supersonic offerwall"),
            new Advertiser(3, "supersonic", "Supersonic video")
    );

    private final AdvertiserAdapter.AdvertiserListener advertiserListener = new AdvertiserAdapter.AdvertiserListener() {
        @Override
        public void onAdvertiserSelected(Advertiser advertiser) {
            // Offers are only opened while the VPN is disconnected
            if (App.getConnection().getStatus() != ConnectionManager.ConnectionStatus.DISCONNECTED) {
                showVpnWarning();
            } else {
                // Each id from 0 to 4 maps to exactly one action. An id outside that range matches
                // no case and does nothing, so a new entry needs its own case here.
                switch (advertiser.id) {
                    case 0:
                        TapjoyActivity.start(getActivity());
                        break;
                    case 1:
                        FyberActivity.start(getActivity());
                        break;
                    case 2:
                        SupersonicActivity.startOfferwall(getActivity());
                        break;
                    case 3:
                        SupersonicActivity.startVideo(getActivity());
                        break;
                    case 4:
                        LinkOpener.openFreeAppPage(getActivity());
                        break;
                }
            }
        }
    };

    private void showVpnWarning() {
        // The warning is shown only while the activity is not finishing; otherwise the tap has no
        // visible effect.
        if (!getActivity().isFinishing()) {
            new AlertDialog.Builder(getActivity())
                    .setTitle(getString(R.string.warning))
                    .setMessage(R.string.ad_without_vpn_warning)
                    .setPositiveButton(R.string.disconnect, new DialogInterface.OnClickListener() {
                        @Override public void onClick(DialogInterface dialog, int which) {
                            // The positive button only stops the connection and does not open the
                            // chosen offer. The user has to tap the entry again once the status is
                            // DISCONNECTED.
                            ConnectorService.stop(getActivity());
                        }
                    })
                    .setNegativeButton(getString(R.string.cancel), null)
                    .create()
                    .show();
        }
    }

    public static AdvertiserFragment newInstance() {
        return new AdvertiserFragment();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // The title is set each time the view is created, not once per fragment.
        getActivity().setTitle(R.string.select_advertiser);

        View view = inflater.inflate(R.layout.fragment_advertiser, container, false);
        RecyclerView recyclerView = view.findViewById(R.id.recyclerView);
        AdvertiserAdapter adapter = new AdvertiserAdapter(getActivity(), advertiserListener);
        // The same static list is handed to every new adapter.
        adapter.setItems(advertisers);
        recyclerView.setAdapter(adapter);
        recyclerView.setLayoutManager(new LinearLayoutManager(getActivity()));
        recyclerView.addItemDecoration(new HeaderItemDecoration(getActivity()));
        return view;
    }
}
