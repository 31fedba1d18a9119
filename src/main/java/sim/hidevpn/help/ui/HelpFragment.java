/*
 * Builds the help tab: a list of FAQs from App.getHelp(), a checkbox that gates the support
 * button, and a loading view for the loading and failure states. onResume asks the help component
 * to refresh the connection state and the FAQs, and updateView redraws from their current Resource
 * values. FaqsChanged and ConnectionChanged events redraw again whenever either one changes. The
 * support button opens the live chat or the ticket form, depending on the connection state.
 */
package sim.hidevpn.help.ui;

import android.os.Bundle;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;

import java.util.List;

import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

import sim.hidevpn.App;
import sim.hidevpn.R;
import sim.hidevpn.help.ChatManager;
import sim.hidevpn.help.adapter.FaqAdapter;
import sim.hidevpn.help.model.Faq;
import sim.hidevpn.ui.NetworkTrackingFragment;
import sim.hidevpn.utils.Resource;
import sim.hidevpn.views.HeaderItemDecoration;
import sim.hidevpn.views.LoadingStateView;

public class HelpFragment extends NetworkTrackingFragment {

    private LoadingStateView loadingStateView;
    private View contentView;
    private FaqAdapter faqAdapter;
    private View supportButton;
    private CheckBox answerNotFoundCheckBox;

    public static HelpFragment newInstance() {
        return new HelpFragment();
    }

    private FaqAdapter.OnFaqClickListener faqItemListener  = new FaqAdapter.OnFaqClickListener() {
        @Override
        public void onFaqSelected(Faq faq) {
            FaqAnswerActivity.start(getActivity(), faq);
        }
    };

    private View.OnClickListener clickListener = new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            switch (view.getId()) {
                case R.id.answerNotFoundCheckBox:
                    // The support button stays enabled only while the checkbox is ticked.
                    // updateView reapplies this rule each time the content is shown.
                    supportButton.setEnabled(answerNotFoundCheckBox.isChecked());
                    break;
                case R.id.supportButton: {
                    Resource<Boolean> conn = App.getHelp().getConnectionState();
                    // Chat opens only when the connection state has loaded and is true. Loading,
                    // failed, empty or false all fall back to the ticket form.
                    if (conn.isLoaded() && conn.value) {
                        ChatActivity.start(getActivity());
                    } else {
                        TicketActivity.start(getActivity());
                    }
                    break;
                }
            }
        }
    };

    private LoadingStateView.OnRefreshListener refreshListener = new LoadingStateView.OnRefreshListener() {
        @Override
        public void onRefresh() {
            // Passes true, unlike the false used in onResume. It then redraws at once, so any
            // loading state set by the refresh can show before the change events arrive.
            App.getHelp().refreshFaqs(true);
            updateView();
        }
    };

    private void updateView() {
        Resource<List<Faq>> faqsRes = App.getHelp().getFaqs();
        Resource<Boolean> conn = App.getHelp().getConnectionState();
        // The checks run in order: a failed FAQ load wins, then either resource still loading, and
        // otherwise the list is shown. A failed connection state alone does not hide the content.
        // For example, loaded FAQs with a failed connection show the list, and the support button
        // then leads to the ticket form.
        if (faqsRes.isFailed()) {
            contentView.setVisibility(View.GONE);
            loadingStateView.showFailed();
        } else if (faqsRes.isLoading() || conn.isLoading()) {
            contentView.setVisibility(View.GONE);
            loadingStateView.setLoading(true);
        } else {
            contentView.setVisibility(View.VISIBLE);
            loadingStateView.setLoading(false);
            faqAdapter.setFaqs(faqsRes.value);
            supportButton.setEnabled(answerNotFoundCheckBox.isChecked());
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        getActivity().setTitle(R.string.help);

        View view = inflater.inflate(R.layout.fragment_faq, container, false);
        contentView = view.findViewById(R.id.contentLayout);

        RecyclerView recyclerView = view.findViewById(R.id.recyclerView);
        faqAdapter = new FaqAdapter(inflater, faqItemListener);
        recyclerView.setAdapter(faqAdapter);
        recyclerView.setLayoutManager(new LinearLayoutManager(getActivity()));
        recyclerView.addItemDecoration(new HeaderItemDecoration(getActivity()));
        answerNotFoundCheckBox = view.findViewById(R.id.answerNotFoundCheckBox);
        answerNotFoundCheckBox.setOnClickListener(clickListener);
        supportButton = view.findViewById(R.id.supportButton);
        supportButton.setOnClickListener(clickListener);

        loadingStateView = view.findViewById(R.id.loadingStateView);
        loadingStateView.setOnRefreshListener(refreshListener);

        return view;
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onEvent(ChatManager.FaqsChanged event) {
        updateView();
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onEvent(ChatManager.ConnectionChanged event) {
        updateView();
    }

    @Override
    public void onResume() {
        super.onResume();
        App.getHelp().refreshConnection(false);
        // Both refreshes are requested before updateView, so it sees any loading state they set.
        App.getHelp().refreshFaqs(false);
        updateView();
    }
}
