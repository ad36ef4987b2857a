/*
 * Checked exception whose message is a resource name.
 */
package unnamed;

public class ResourceException extends Exception {
    public ResourceException(String name) {
        super(name);
    }
}
