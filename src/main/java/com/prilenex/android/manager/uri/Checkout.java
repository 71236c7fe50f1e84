/*
 * Immutable record of a checkout on a remote item: its uri, token, state, user agent, who holds it
 * and when. The state is stored externally as its position in ORDERED_STATE_LIST, so the int
 * constructor, getStateAsInt and the JSON form all depend on the enum's declaration order.
 * toJsonObject and fromJson round-trip the record, and matches compares only holder and token.
 */
package com.prilenex.android.manager.uri;

import android.net.Uri;

import com.google.gson.JsonObject;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

public class Checkout {

	public enum State {
		ACQUIRED,
		USED,
		INVALID,
		DISCARD
	}

	/**
	 * Indexes follow declaration order: 0 ACQUIRED, 1 USED, 2 INVALID, 3 DISCARD; reordering or
	 * inserting constants changes how stored ints are read back.
	 */
	public final static List<State> ORDERED_STATE_LIST = Collections.unmodifiableList(new ArrayList<State>(Arrays.asList(State.values())));

	protected final String token;
	protected final Uri uri;

	protected final Checkout.State state;
	protected final String userAgent;
	protected final String checkedOutBy;
	protected final long checkedOutDate;

	public Checkout(Uri uri, String token, Checkout.State state, String userAgent, String checkedOutBy, long checkedOutDate) {
		this.token = token;
		this.uri = uri;
		this.state = state;
		this.userAgent = userAgent;
		this.checkedOutBy = checkedOutBy;
		this.checkedOutDate = checkedOutDate;
	}

	public Checkout(Uri uri, String token, int state, String userAgent, String checkedOutBy, long checkedOutDate) {
		// An int outside 0 to 3 throws IndexOutOfBoundsException from List.get.
		this(uri, token, ORDERED_STATE_LIST.get(state), userAgent, checkedOutBy, checkedOutDate);
	}

	public Checkout(Checkout checkout) {
		this(checkout.getUri(), checkout.getToken(), checkout.getState(), checkout.getUserAgent(), checkout.getCheckedOutBy(), checkout.getCheckedOutDate());
	}

	public String getToken() {
		return token;
	}

	public State getState() {
		return state;
	}

	public Uri getUri() {
		return uri;
	}

	public String getUserAgent() {
		return userAgent;
	}

	public String getCheckedOutBy() { return checkedOutBy; }

	public long getCheckedOutDate() {
		return checkedOutDate;
	}

	public int getStateAsInt() {
		return ORDERED_STATE_LIST.indexOf(getState());
	}

	/**
	 * @return true if the checkout state is ACQUIRED
	 */
	public boolean isCheckedOut() {
		return getState().equals(State.ACQUIRED);
	}

	/**
	 * Ignores uri, state, user agent and date. Holder and token compare case-insensitively; two
	 * null tokens match but one null does not, so tokens "AbC" and "abc" for the same holder
	 * match.
	 */
	public boolean matches(Checkout checkout) {
		return getCheckedOutBy().equalsIgnoreCase(checkout.getCheckedOutBy()) &&
				((getToken() != null && checkout.getToken() != null) ?
								getToken().equalsIgnoreCase(checkout.getToken()) :
								(getToken() == null && checkout.getToken() == null)
				);
	}

	public JsonObject toJsonObject() {
		JsonObject obj = new JsonObject();
		obj.addProperty("token", getToken());
		obj.addProperty("uri", getUri().toString());
		obj.addProperty("state", getStateAsInt());
		obj.addProperty("userAgent", getUserAgent());
		obj.addProperty("checkedOutBy", getCheckedOutBy());
		obj.addProperty("checkedOutDate", getCheckedOutDate());
		return obj;
	}

	/**
	 * Every field is read as a string, so a state of 1 written by toJsonObject comes back as "1"
	 * and is parsed to USED; a missing or null uri throws IllegalArgumentException.
	 */
	public static Checkout fromJson(JsonObject obj) {
		String t = null, u = null, s = null, ua = null, cob = null, cd = null;
		if(obj.has("token") && !obj.get("token").isJsonNull()) {
			t = obj.get("token").getAsString();
		}
		if(obj.has("uri") && !obj.get("uri").isJsonNull()) {
			u = obj.get("uri").getAsString();
		}
		if(obj.has("state") && !obj.get("state").isJsonNull()) {
			s = obj.get("state").getAsString();
		}
		if(obj.has("userAgent") && !obj.get("userAgent").isJsonNull()) {
			ua = obj.get("userAgent").getAsString();
		}
		if(obj.has("checkedOutBy") && !obj.get("checkedOutBy").isJsonNull()) {
			cob = obj.get("checkedOutBy").getAsString();
		}
		if(obj.has("checkedOutDate") && !obj.get("checkedOutDate").isJsonNull()) {
			cd = obj.get("checkedOutDate").getAsString();
		}
		if(u == null) throw new IllegalArgumentException("Checkout URI was null");
		return new Checkout(Uri.parse(u), t, new Integer(s), ua, cob, new Long(cd));
	}
}
