/*
 * Describes one synced item: an immutable uri and authority, mutable attributes such as name,
 * type, size, version and conflict status, string lists of vetos, permissions and tags, and an
 * optional Checkout. toJsonObject and fromJson convert it to and from JSON, and move and copy are
 * built on that round trip, so any field they should carry must pass through both methods. The
 * comparison methods decide whether two descriptions of an item differ, while isWriteBlocked,
 * canCheckout and isCheckedOut read the lists and checkout to gate operations. VolatileState stays
 * outside the JSON.
 */
package com.prilenex.android.manager.uri;

import android.net.Uri;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.prilenex.android.content.MetaTable;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class Meta {

	/**
	 * Run-time flags kept out of the JSON form; copy hands the same instance to the copy, so
	 * marking either one deleted marks both.
	 */
	public static class VolatileState {
		private boolean isDeleted;

		public VolatileState() {
			isDeleted = false;
		}

		public void setDeleted(boolean isDeleted) {
			this.isDeleted = isDeleted;
		}
		public boolean isDeleted() {
			return isDeleted;
		}
	}

	/**
	 * Its scheme is "ROOT", so Meta(ROOT_URI) gets authority "ROOT" and getId gives "/ROOT".
	 */
	public static final Uri ROOT_URI = Uri.parse("ROOT://ROOT");

	public Meta(Uri uri, String authority) {
		// Meta(Uri) passes the scheme as authority, so a uri without a scheme also fails here.
		if(uri == null || authority == null) throw new NullPointerException();
		this.uri = uri;
		this.authority = authority;
		this.starred = false;
		this.parent = null;
		conflictStatus = ConflictStatus.NONE;
		vetos = new ArrayList<String>();
		tags = new ArrayList<String>();
		permissions = new ArrayList<String>();
		volatileState = new VolatileState();
		checkout = null;
	}

	public Meta(Uri uri) {
		this(uri, uri.getScheme());
	}

	private String name;
	public String getName() { return name; }
	public void setName(String name) { this.name = name; }

	private final Uri uri;
	public Uri getUri() { return uri; }

	private long size;
	public long getSize() {
		return size;
	}

	public void setSize(long size) {
		this.size = size;
	}

	private Uri parent;
	public Uri getParent() { return parent; }
	public void setParent(Uri parent) { this.parent = parent; }

	private final String authority;
	public String getAuthority() { return authority; }

	/**
	 * Only the constructor assigns this, and fromJson does not read the "starred" key; isStarred
	 * derives its answer from the "favorite" tag instead.
	 */
	private boolean starred;

	public boolean isStarred() {
		return (this.tags == null) ? false : this.tags.contains("favorite");
	}

	public String getId() {
		return getId(this.uri);
	}

	// Strips the "scheme:/" prefix from the uri.
	public static String getId(Uri uri) {
		return (uri == null) ? null :
				uri.toString().substring(uri.getScheme().length() + 2);
	}

	public String getParentId() {
		return (parent == null) ? null : getId(parent);
	}

	private long modified;
	public long getModified() { return modified; }
	public void setModified(long modified) { this.modified = modified; }

	private String type;
	public String getType() { return type; }
	public void setType(String type) { this.type = type; }

	private ConflictStatus conflictStatus;
	public ConflictStatus getConflictStatus() { return conflictStatus; }
	public void setConflictStatus(ConflictStatus conflictStatus) { this.conflictStatus = conflictStatus; }

	/**
	 * Final lists changed only through the setters, which clear and refill them in place; getters
	 * hand out copies, so callers cannot alter them.
	 */
	private final List<String> vetos;
	private final List<String> tags;
	private final List<String> permissions;
	public static final List<String> NEW_FOLDER_PERMISSIONS =
			Arrays.asList(new String[]{"create", "delete", "write", "read"});
	public static final List<String> NEW_FILE_PERMISSIONS =
			Arrays.asList(new String[]{"create", "delete", "write", "read"});

	private long version;

	public long getVersion() {
		return version;
	}

	public void setVersion(long version) {
		this.version = version;
	}

	private Long projectId;

	public Long getProjectId() {
		return projectId;
	}

	public void setProjectId(Long projectId) {
		this.projectId = projectId;
	}

	private VolatileState volatileState;
	private Checkout checkout;

	public enum ConflictStatus{
		NONE,
		BLOCKED_READONLY,
		BLOCKED_CHECKEDOUT,
		BLOCKED_UNSPECIFIED,
		BLOCKED_VERSION,
		RESOLVED_OVERWRITE,
		BLOCKED_MISSING_PARENT,
		BLOCKED_PARENT_READONLY,
		BLOCKED_TOKEN
	}

	@Override
	public String toString() {
		String checkoutText = "";
		if(getCheckout() != null) {
			checkoutText = getCheckout().toJsonObject().toString();
		}
		return String.format("%s : %s : %s, %s, %s, (%s) checkout: %s",
				getAuthority(), getId(), getName(), getVersion(), getType(),
				getUri().toString(), checkoutText);
	}

	public JsonObject toJsonObject() {
		// move, copy and equalsMeta all serialize through here, so they also throw on an item
		// without a type.
		if(type == null)
			throw new RuntimeException("Trying to save a null type to json...");
		JsonObject obj = new JsonObject();
		obj.addProperty("uri", uri.toString());
		// Omitted when null, which is why fromJson can read "parent" without a null check.
		if(parent != null) obj.addProperty("parent", parent.toString());
		obj.addProperty("name", name);
		obj.addProperty("starred", starred);
		obj.addProperty("modified", modified);
		obj.addProperty("type", type);
		obj.addProperty("size", size);
		obj.addProperty("authority", authority);
		obj.addProperty("conflictStatus", getConflictStatus().name());
		// The three lists are encoded through MetaTable and decoded with the matching decodeVetos
		// in fromJson.
		obj.addProperty("permissions", MetaTable.encodeVetos(getPermissions()));
		obj.addProperty("vetos", MetaTable.encodeVetos(getVetos()));
		obj.addProperty("tags", MetaTable.encodeVetos(getTags()));
		obj.addProperty("syncVersion", getVersion());
		// A null projectId is stored as JSON null, which fromJson skips, leaving it null.
		obj.addProperty("projectId", getProjectId());

		if(getCheckout() != null) {
			JsonObject checkoutObj = getCheckout().toJsonObject();
			obj.add("checkout", checkoutObj);
		}
		return obj;
	}

	public static Meta fromJson(String value) {
		JsonParser parser = new JsonParser();
		return fromJson((JsonObject)parser.parse(value));
	}

	public static Meta fromJson(JsonObject obj) {
		String uri = obj.get("uri").getAsString();
		Meta item;

		// uri and authority are required; the remaining keys are optional, and a missing or null
		// value leaves the constructor default.
		item = new Meta(Uri.parse(uri), obj.get("authority").getAsString());
		if(obj.has("parent")) {
			String parent = obj.get("parent").getAsString();
			item.setParent(Uri.parse(parent));
		}
		if(obj.has("name") && ! obj.get("name").isJsonNull()) item.setName(obj.get("name").getAsString());
		if(obj.has("modified") && ! obj.get("modified").isJsonNull()) item.setModified(obj.get("modified").getAsLong());
		if(obj.has("type") && ! obj.get("type").isJsonNull()) item.setType(obj.get("type").getAsString());
		if(obj.has("size") && ! obj.get("size").isJsonNull()) item.setSize(obj.get("size").getAsLong());
		if(obj.has("conflictStatus") && ! obj.get("conflictStatus").isJsonNull()) {
			// valueOf throws IllegalArgumentException for a name not in ConflictStatus.
			ConflictStatus status = ConflictStatus.valueOf(obj.get("conflictStatus").getAsString());
			item.setConflictStatus(status);
		}
		if(obj.has("permissions") && ! obj.get("permissions").isJsonNull()) item.setPermissions(MetaTable.decodeVetos(obj.get("permissions").getAsString()));
		if(obj.has("vetos") && ! obj.get("vetos").isJsonNull()) item.setVetos(MetaTable.decodeVetos(obj.get("vetos").getAsString()));
		if(obj.has("tags") && ! obj.get("tags").isJsonNull()) item.setTags(MetaTable.decodeVetos(obj.get("tags").getAsString()));
		if(obj.has("syncVersion") && ! obj.get("syncVersion").isJsonNull()) item.setVersion(obj.get("syncVersion").getAsLong());
		if(obj.has("projectId") && ! obj.get("projectId").isJsonNull()) item.setProjectId(obj.get("projectId").getAsLong());

		if(obj.has("checkout") && ! obj.get("checkout").isJsonNull()) item.setCheckout(Checkout.fromJson(obj.getAsJsonObject("checkout")));

		return item;
	}

	public static Meta move(Meta source, Uri destUri, String authority) {
		// The JSON round trip gives the result fresh lists, a fresh Checkout and a fresh
		// VolatileState; the parent stays unchanged.
		JsonObject obj = source.toJsonObject(); // Make a copy.

		if(authority == null) throw new NullPointerException();
		obj.addProperty("authority", authority);
		obj.addProperty("uri", destUri.toString());

		return fromJson(obj);
	}

	public static Meta copy(Meta source) {
		// Moving to its own uri and authority yields an equal copy, and the original VolatileState
		// object is then shared with it.
		Meta copied = move(source, source.getUri(), source.getAuthority());
		copied.setVolatileState(source.getVolatileState());
		return copied;
	}

	// Just a few conventional accessors
	public void setVetos(List<String> vetos) {
		// Null and blank entries are dropped, so ["read", " ", null] stores just ["read"].
		this.vetos.clear();
		for(String s : vetos) {
			if(s != null && s.trim().length() > 0)
				this.vetos.add(s);
		}
	}
	public List<String> getVetos() {
		// Returns a copy of the vetos.
		return new ArrayList<String>(vetos);
	}

	public List<String> getTags() {
		return new ArrayList<String>(tags);
	}
	public void setTags(List<String> tags) {
		this.tags.clear();
		for(String s : tags) {
			if(s != null && s.trim().length() > 0)
				this.tags.add(s);
		}
	}

	public List<String> getPermissions() {
		return new ArrayList<String>(permissions);
	}
	public void setPermissions(List<String> permissions) {
		this.permissions.clear();
		for(String s : permissions) {
			if(s != null && s.trim().length() > 0)
				this.permissions.add(s);
		}
	}


	/**
	 * Only modification time and size are compared; name, version and checkout are ignored.
	 */
	public boolean equalsVersion(Meta other) {
		boolean result = false;

		if(other == null) throw new NullPointerException();
		result = getModified() == other.getModified() && getSize() == other.getSize();

		return result;
	}

	public boolean equalsMeta(Meta other) {
		boolean result = false;

		if(other == null) throw new NullPointerException();
		JsonObject thisObj = this.toJsonObject();
		JsonObject otherObj = other.toJsonObject();
		// Ignore authority.
		thisObj.remove("authority");
		otherObj.remove("authority");

		// Ignore veto and permission lists.
		thisObj.remove("permissions");
		otherObj.remove("permissions");

		thisObj.remove("vetos");
		otherObj.remove("vetos");

		boolean objectTest = thisObj.equals(otherObj);

		if(objectTest) {

			// Permissions and vetos are then compared as sets, and the checkout check requires
			// both or neither item to be checked out, applying matches when both are.
			boolean permissionMatch, vetoMatch, checkoutMatch;

			permissionMatch = permissionsEquals(other);
			vetoMatch = vetoEquals(other);

			checkoutMatch = true;
			if(isCheckedOut()) {
				if(other.isCheckedOut()) {
					checkoutMatch = getCheckout().matches(other.getCheckout());
				} else {
					checkoutMatch = false;
				}
			} else if(other.isCheckedOut()) {
				checkoutMatch = false;
			}

			result = objectTest && permissionMatch && vetoMatch && checkoutMatch;
		}

		return result;
	}

	public boolean permissionsEquals(Meta other) {
		boolean result;
		Map<String, Boolean> o1permissionMap = arrayToMap(getPermissions());
		Map<String, Boolean> o2permissionMap = arrayToMap(other.getPermissions());
		result = o1permissionMap.equals(o2permissionMap);
		return result;
	}

	public boolean vetoEquals(Meta other) {
		boolean result;
		Map<String, Boolean> o1vetoMap = arrayToMap(getVetos());
		Map<String, Boolean> o2vetoMap = arrayToMap(other.getVetos());
		result = o1vetoMap.equals(o2vetoMap);
		return result;
	}
	public boolean stateEquals(Meta other) {
		boolean result;

		boolean permissionMatch, vetoMatch, checkoutMatch;
		permissionMatch = permissionsEquals(other);
		vetoMatch = vetoEquals(other);

		// A checkout that exists but is not ACQUIRED counts as not checked out, so it never
		// affects this result.
		checkoutMatch = true;
		if(isCheckedOut() && other.isCheckedOut()) {
			checkoutMatch = getCheckout().equals(other.getCheckout());
		} else {
			checkoutMatch = (isCheckedOut() || other.isCheckedOut()) == false;
		}

		result = permissionMatch && vetoMatch && checkoutMatch;
		return result;
	}

	/**
	 * Turns a list into a set-like map, so order and duplicates don't matter: ["read", "write",
	 * "read"] equals ["write", "read"].
	 */
	private Map<String, Boolean> arrayToMap(List<String> array) {
		Map<String, Boolean> result = new HashMap<String, Boolean>();
		for(String s : array) {
			result.put(s, true);
		}
		return result;
	}

	/**
	 * Example: type "folder" with permissions read and write is blocked because it lacks create; a
	 * type other than file or folder is blocked only by a write or edit veto.
	 */
	public boolean isWriteBlocked() {
		return 	// Has a write|edit veto
				// OR Is a FOLDER and doesn't have CREATE permission
				// OR Is a FILE and doesn't have WRITE permission.

				vetos.contains("write") || vetos.contains("edit") ||
						( getType().equalsIgnoreCase("FOLDER") && ! permissions.contains("create") ) ||
						( getType().equalsIgnoreCase("file") && ! permissions.contains("write") );
	}



	public VolatileState getVolatileState() {
		return volatileState;
	}
	public void setVolatileState(VolatileState state) {
		this.volatileState = state;
	}

	/**
	 * Copies access state only (vetos, permissions and checkout), leaving uri, name, version and
	 * the other attributes unchanged.
	 */
	public void setState(Meta other) {
		setVetos(other.getVetos());
		setPermissions(other.getPermissions());

		if(other.getCheckout() != null) {
			// A new Checkout built by the copy constructor, so the two items do not hold the same
			// object.
			setCheckout(new Checkout(other.getCheckout()));
		} else {
			setCheckout(null);
		}
	}

	public String identify() {
		return getName() + "(" + getUri().toString() + "-" + getAuthority() + ")";
	}

	public Checkout getCheckout() {
		return checkout;
	}

	public void setCheckout(Checkout checkout) {
		this.checkout = checkout;
	}

	public boolean isCheckedOut() {
		// A checkout with state USED, INVALID or DISCARD counts as not checked out.
		return checkout != null && checkout.isCheckedOut();
	}

	public boolean canCheckout() {
		// Only a "checkout" veto prevents it; permissions are not consulted.
		return ! vetos.contains("checkout");
	}

	public boolean isProjectFolder() {
		// Needs a case-insensitive "folder" type and a positive project id; 0 or a missing id
		// means not a project folder.
		return getType().equalsIgnoreCase("folder") && getProjectId() != null && getProjectId() > 0;
	}
}
