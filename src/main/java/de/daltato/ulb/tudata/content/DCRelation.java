/*
 * Holds one relation value of five parts and converts it to and from a single semicolon-joined
 * string. The parts are relation type, identifier type and identifier, optionally followed by
 * schema name and schema URI. The string constructor parses the form that toString writes.
 */
package de.daltato.ulb.tudata.content;

public class DCRelation {
	private String relationType;
	private String relationIdentifierType;
	private String identifier;
	private String schemaName;
	private String schemaURI;

	public DCRelation() {
		setRelationType(null);
		setIdentifierType(null);
		setIdentifier(null);
		setSchemaName(null);
		setSchemaURI(null);
	}
	
	public DCRelation (String relationType, String relationIdentifierType, String identifier, String schemaName, String schemaURI) {
		this.relationType = relationType;
		this.relationIdentifierType = relationIdentifierType;
		this.identifier = identifier;
		this.schemaName = schemaName;
		this.schemaURI = schemaURI;
	}

	
	private final static String VALUE_SEPARATOR=";";
	@Override
	public String toString() { 
		 // Null parts print as "null"; the two schema parts are appended only when both are set,
		 // so a relation without them gives "isPartOf;URL;abc".
		 String result = relationType + VALUE_SEPARATOR + relationIdentifierType + VALUE_SEPARATOR + identifier;
		 if (schemaName != null && schemaURI != null) {
			 result += VALUE_SEPARATOR + schemaName + VALUE_SEPARATOR + schemaURI;
		 }
		 return result; 
	}
	
	public DCRelation(String value) {
		this();
		if (value != null) {
			String[] values = value.split(VALUE_SEPARATOR);
			// Fewer than three parts leave all fields null, and the schema parts are read only
			// when there are exactly five; four, or more than five, parts keep just the first
			// three. Java's split drops trailing empty parts, so "a;b;c;;" counts as three.
			if (values.length>=3) {
				relationType = values[0];
				relationIdentifierType = values[1];
				identifier = values[2]; 
				if (values.length == 5) {
					schemaName = values[3];
					schemaURI = values[4];
				}
			}
		} else {
			identifier = value;
		}
	}
	
	public String getSchemaName() {
		return schemaName;
	}

	public void setSchemaName(String schemaName) {
		this.schemaName = schemaName;
	}

	public String getSchemaURI() {
		return schemaURI;
	}

	public void setSchemaURI(String schemaURI) {
		this.schemaURI = schemaURI;
	}

	public String getIdentifier() {
		return identifier;
	}

	public void setIdentifier(String identifier) {
		this.identifier = identifier;
	}

	public String getRelationType() {
		return relationType;
	}

	public void setRelationType(String relationType) {
		this.relationType = relationType;
	}

	public String getIdentifierType() {
		return relationIdentifierType;
	}

	public void setIdentifierType(String relationIdentifierType) {
		this.relationIdentifierType = relationIdentifierType;
	}
}
