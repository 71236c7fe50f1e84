/*
 * Keeps the locally stored list of operator accounts in the OperatorTable content provider and
 * hands it out as OperatorMeta objects. Reads go through the injected ContentWrapper and are
 * ordered by the weight column. Writes insert rows, or delete and update them by matching the
 * scheme column. Two RoboGuice observers connect the table to the rest of the app. An
 * OnFreshAccountListEvent is diffed against the stored rows, the difference is applied, and the
 * change is announced with an OnAccountChangeEvent. An OnOperatorViewChange records the last
 * viewed location and time on that account's row.
 */
package com.prilenex.android.manager.uri.impl;

import android.content.ContentValues;
import android.database.Cursor;
import android.net.Uri;

import com.google.inject.Inject;
import com.prilenex.android.content.OperatorTable;
import com.prilenex.android.inject.ContentWrapper;
import com.prilenex.android.manager.uri.Meta;
import com.prilenex.android.manager.uri.OperatorMeta;
import com.prilenex.android.manager.uri.OperatorMeta.Operator;
import com.prilenex.android.manager.uri.UriAccountManager;
import com.prilenex.android.manager.uri.UriOperator;
import com.prilenex.android.manager.uri.UriOperatorManager;
import com.prilenex.android.manager.uri.event.OnAccountChangeEvent;
import com.prilenex.android.manager.uri.event.OnFreshAccountListEvent;
import com.prilenex.android.ui.event.OnOperatorViewChange;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import roboguice.event.EventManager;
import roboguice.event.Observes;
import roboguice.inject.ContextSingleton;

@ContextSingleton
public class AccountManagerImpl implements UriAccountManager {

	final EventManager eventManager;

	final ContentWrapper content;

	@Inject
	public AccountManagerImpl(
			ContentWrapper content,
			EventManager eventManager) {
		this.eventManager = eventManager;
		this.content = content;
	}

	@Override
	public List<OperatorMeta> getOperators() {

		List<OperatorMeta> operators = new ArrayList<OperatorMeta>();
		Cursor c = content.query(
				OperatorTable.CONTENT_URI,
				OperatorTable.Columns.QUERY_COLUMNS,
				null,
				null,
				"weight ASC");

		// moveToFirst returns false on an empty table, so the loop body never runs and an empty
		// list is returned.
		if (c.moveToFirst()) {
			do {
				OperatorMeta op = OperatorTable.getMeta(c);
				operators.add(op);
			}
			while (c.moveToNext());
		}

		c.close();

		return operators;
	}

	@Override
	public List<OperatorMeta> getOperators(Operator type) {

		List<OperatorMeta> operators = new ArrayList<OperatorMeta>();
		// Rows match when their operator column holds the enum constant's name, so Operator.BOX
		// matches the text BOX.
		String[] args = { type.name() };
		String selection = "operator=?";

		Cursor c = content.query(
				OperatorTable.CONTENT_URI,
				OperatorTable.Columns.QUERY_COLUMNS,
				selection,
				args,
				"weight ASC");

		if (c.moveToFirst()) {
			do {
				OperatorMeta op = OperatorTable.getMeta(c);
				operators.add(op);
			}
			while (c.moveToNext());
		}

		c.close();

		return operators;
	}

	@Override
	public void add(OperatorMeta operator) {
		ContentValues values = OperatorTable.getValues(operator);

		content.insert(OperatorTable.CONTENT_URI, values);
	}

	@Override
	public boolean contains(String scheme) {
		String[] args = { scheme };
		Cursor c = content.query(
				OperatorTable.CONTENT_URI,
				OperatorTable.Columns.QUERY_COLUMNS,
				String.format("%s=?", "scheme"),
				args,
				"weight ASC");

		try {
			// Returns true when at least one row has this scheme, and the finally block closes the
			// cursor in both cases.
			return c.moveToFirst();
		} finally {
			c.close();
		}
	}

	@Override
	public boolean containsType(Operator type) {

		// Each call loads and scans the whole table, so containsConnect can run up to seven full
		// queries, stopping at the first type found.
		for (OperatorMeta meta : getOperators()) {
			if (meta.getOperator().equals(type)) {
				return true;
			}
		}

		return false;
	}

	@Override
	public boolean containsConnect() {
		return containsType(Operator.CONNECT_PRODUCTION)
				|| containsType(Operator.CONNECT_STAGING)
				|| containsType(Operator.CONNECT_QE_A)
				|| containsType(Operator.CONNECT_QE_B)
				|| containsType(Operator.CONNECT_DEV_A)
				|| containsType(Operator.CONNECT_UNCACHED_PRODUCTION)
				|| containsType(Operator.CONNECT_UNCACHED_QA);
	}

	@Override
	public void load(UriOperatorManager manager) {
		// Only schemes the manager does not yet know are created and registered, so calling load
		// again does not register an account twice. The stored scheme is passed as both the second
		// and the third create argument.
		for (OperatorMeta meta : getOperators()) {

			if (!manager.contains(meta.getScheme())) {
				UriOperator operator = manager.create(
						meta.getOperator(),
						meta.getScheme(),
						meta.getScheme(),
						meta.getOwner(),
						meta.getAuthenticatedUser());

				manager.register(operator);
			}
		}
	}

	@Override
	public void remove(OperatorMeta operatorMeta) {

		// Existence is checked and rows are deleted by scheme, which is unique.
		if (contains(operatorMeta.getScheme())) {
			String[] args = { operatorMeta.getScheme() };

			content.delete(
					OperatorTable.CONTENT_URI,
					"scheme=?",
					args);
		}
	}

	@Override
	public void clear() {
		// The list is loaded once before any deletion, and each remove checks again that its
		// scheme exists before deleting it.
		for (OperatorMeta opMeta : getOperators()) {
			remove(opMeta);
		}
	}

	@Override
	public OperatorMeta getLastViewedAccount() {
		OperatorMeta meta = null;
		Uri contentUri = OperatorTable.CONTENT_URI;
		// Rows come back newest last_view_timestamp first, so the first row is the most recently
		// viewed account, and an empty table gives null.
		Cursor c = content.query(
				contentUri, 
				OperatorTable.Columns.QUERY_COLUMNS, 
				null, null, "last_view_timestamp DESC");

		try {
			if (!c.moveToFirst()) { return meta; }
			return OperatorTable.getMeta(c);
		} finally {
			c.close();
		}
	}

	protected void onAccountChange(@Observes OnFreshAccountListEvent event) {

		// Nothing is synced unless some CONNECT-type account is already stored, and an empty
		// incoming list is ignored as well.
		if (containsConnect()) {
			List<OperatorMeta> actualList = event.getAccounts();

			if (actualList.size() > 0) {

				// The type of the first incoming account selects which stored rows are compared,
				// so stored accounts of other types are never added or removed here.
				Operator type = actualList.get(0).getOperator();
				List<OperatorMeta> existingList = getOperators(type);

				Map<String, OperatorMeta> actual = getOperatorMap(actualList);
				Map<String, OperatorMeta> existing = getOperatorMap(existingList);

				List<String> added = new ArrayList<String>(actual.keySet());
				List<String> removed = new ArrayList<String>(existing.keySet());

				// These are set differences on scheme. With incoming a,b and stored b,c, added
				// becomes [a] and removed becomes [c]. Scheme b is left untouched.
				added.removeAll(existing.keySet());
				removed.removeAll(actual.keySet());

				String k;
				OperatorMeta opMeta;

				// Add delta to local db

				for (Iterator<String> it = added.iterator(); it.hasNext();) {
					k = it.next();
					opMeta = actual.get(k);
					add(opMeta);
				}

				// Remove delta from local db

				for (Iterator<String> it = removed.iterator(); it.hasNext();) {
					k = it.next();
					opMeta = existing.get(k);
					remove(opMeta);
				}

				// The event fires only when something changed. In the merged map, incoming entries
				// overwrite stored ones with the same scheme, so in the example above b carries
				// its incoming metadata.
				if (added.size() > 0 || removed.size() > 0) {
					Map<String, OperatorMeta> operators = new HashMap<String, OperatorMeta>();

					operators.putAll(existing);
					operators.putAll(actual);

					eventManager.fire(new OnAccountChangeEvent(
							added,
							removed,
							operators));
				}
			}
		}
	}

	protected void OnOperatorViewChange(@Observes OnOperatorViewChange event) {
		// A change that has no current view writes nothing.
		if (event.getCurrentView() != null) {
			setOperatorView(event.getOperator(), event.getCurrentView());
		}

	}

	private void setOperatorView(UriOperator operator, Meta currentView) {
		if (contains(operator.getScheme())) {
			Uri contentUri = OperatorTable.CONTENT_URI;

			ContentValues values = new ContentValues();
			values.put("last_view_authority", currentView.getAuthority());
			values.put("last_view", currentView.getUri().toString());
			// getLastViewedAccount sorts on this timestamp. Nothing is written unless a row with
			// this scheme exists.
			values.put("last_view_timestamp", System.currentTimeMillis());

			String where = "scheme=?";
			String[] args = { operator.getScheme() };

			content.update(contentUri, values, where, args);
		}
	}

	private Map<String, OperatorMeta> getOperatorMap(List<OperatorMeta> operators) {
		Map<String, OperatorMeta> map = new HashMap<String, OperatorMeta>();

		for (OperatorMeta operator : operators) {
			// Keyed by scheme. If two entries share a scheme, the later one replaces the earlier.
			map.put(operator.getScheme(), operator);
		}

		return map;
	}
}
