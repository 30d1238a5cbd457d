/*
 * Serves as a serializable base type for JSON values and declares no members.
 */
package util.json;

import java.io.Serializable;

public abstract class JsonValue implements Serializable {
}
