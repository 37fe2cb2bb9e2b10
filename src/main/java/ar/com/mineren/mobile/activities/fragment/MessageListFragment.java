/*
 * Lists the stored messages by rebuilding the list adapter from MessageDAO.findAll each time the
 * fragment resumes, the host binds the database or refreshData is called. Binding and resuming can
 * happen in either order. Both paths therefore call loadMessages, and it only does work once the
 * DAO is set and the fragment is attached, so whichever comes second fills the list.
 */
package ar.com.mineren.mobile.activities.fragment;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import ar.com.mineren.mobile.R;
import ar.com.mineren.mobile.db.DBAdapter;
import ar.com.mineren.mobile.db.MessageDAO;
import ar.com.mineren.mobile.model.Message;
import ar.com.mineren.mobile.view.MessageListAdapter;

import java.util.ArrayList;

/**
 * Lista los mensajes que deja la sincronizacion, del mas nuevo al mas viejo.
 */
public class MessageListFragment extends BaseListFragment implements IFragmentWithDB {

	/**
	 * Null until bindDBService runs; loadMessages uses it as the signal that the database is
	 * ready.
	 */
	private MessageDAO messageDAO = null;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		return inflater.inflate(R.layout.fragment_message_list, container, false);
	}

	@Override
	public void onResume() {
		super.onResume();
		loadMessages();
	}

	@Override
	public void bindDBService(DBAdapter dbAdapter) {
		// Kept on the inherited field as well as used to get the DAO, so other code in the base
		// class can reach the same adapter.
		this.dbAdapter = dbAdapter;
		messageDAO = dbAdapter.getMessageDAO();

		// Loads right away because a bind that arrives after onResume would otherwise leave the
		// list empty until the next resume or refresh.
		loadMessages();
	}

	@Override
	public void refreshData() {
		loadMessages();
	}

	public void loadMessages() {
		// Does nothing until the DAO is bound and the fragment attached.
		if (messageDAO != null && isAdded()) {
			ArrayList<Message> messages = messageDAO.findAll();
			// The empty view is set again on every load, so a list with no messages shows the
			// layout's android.R.id.empty view instead of a blank area.
			getListView().setEmptyView(getView().findViewById(android.R.id.empty));
			// A new adapter replaces the old one on each load, so the list always shows the latest
			// findAll result.
			setListAdapter(new MessageListAdapter(getActivity(), messages));
		}
	}
}
