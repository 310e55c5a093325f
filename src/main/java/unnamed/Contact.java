/*
 * Base contact holding a name, status, presence holder, groups, a favorite flag, structured name
 * fields and contact points; subclasses supply getContactPoints. Only the favorite flag is
 * persisted. toMap and fromMap convert it under "fav", save writes it to PropertyStore keyed by
 * describe(), and load reads it back.
 */
package unnamed;

import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

public abstract class Contact extends BaseEntity<Contact> implements Describable {

	protected String name;
	String status;
	public ConnectionHolder presence;
	private boolean favorite;
	protected Set<String> groups = null;
	public final ContactName nameFields = new ContactName();

	protected List<ContactPoint> contactPoints;

	public final void setName(String aName) {
		this.name = aName;
		if (aName != null) {
			ContactName nameFields = this.nameFields;
		
			// Derive first and last name only when no name field holds a value yet
			boolean empty;
			if (nameFields.fields.size() == 0) {
				empty = true;
			}
			else
			{
				// Empty strings count as unset, so fields holding only "" still allow derivation.
				empty = true;
				for (Map.Entry<NameField, String> entry: nameFields.fields.entrySet()) {
					if (!(entry.getValue() == null || entry.getValue().length() == 0)) {
						empty = false;
						break;
					}
				
				}
			}
			// Example: "Alpha Beta Gamma" gives first name "Alpha" and last name "Beta Gamma",
			// because everything after the first space becomes the last name; a name without
			// spaces sets only the first name.
			if (empty) {
				String[] fullName = aName.split(" ");
				if (fullName.length > 0) {
					nameFields.setField(NameField.FIELD_FIRSTNAME, fullName[0]);
				}

				if (fullName.length > 1) {
					nameFields.setField(NameField.FIELD_LASTNAME,
							aName.substring(fullName[0].length() + 1));
				}
			}
		}
	}

	public String getName() {
		return this.name;
	}

	public void addGroup(String groupName) {
		// The set is created on the first add, so getGroups returns null for a contact never given
		// a group.
		if (this.groups == null) {
    		this.groups = new HashSet();
		        			
    	}
		this.groups.add(groupName);
	}

	public final Set<String> getGroups() {
		return this.groups;
	}

	public final void setStatus(String aStatus) {
		// Empty input is stored as "", so status is non-null after any call here.
		this.status = StringUtils.isEmpty(aStatus) ? "" : aStatus;
	}

	public final String getStatus() {
		return this.status;
	}

	public final void setFavorite(boolean isFavorite) {
		// Saves only on an actual change, so repeating the same value does not write.
		if (this.favorite != isFavorite) {
			this.favorite = isFavorite;
			save();
		}
	}

	public final boolean isFavorite() {
		return this.favorite;
	}

	public abstract List<ContactPoint> getContactPoints();

	
	public Map<String, Object> toMap() {
		// A non-favorite yields null rather than a map, and save then passes null to
		// PropertyStore.
		Map<String, Object> result =  this.favorite ? new HashMap() : null;
		
		if (result != null) {
			
			result.put("fav", this.favorite ? Boolean.TRUE  : Boolean.FALSE);
		}
		
		
		return result;
	}
	
	
	public final void save() {
		PropertyStore.INSTANCE.saveProperties(describe(), toMap());
	}
	
	public void fromMap(Map<String, Object> map) {
		if (map.containsKey("fav")) {
			this.favorite = (Boolean) map.get("fav");
		}
	}

	public final void load() {
		Map<String, Object> map = PropertyStore.INSTANCE.loadProperties(describe());
		
		// With nothing stored, the current favorite flag is kept.
		if (map != null) {
			fromMap(map);
		}
	}

}
