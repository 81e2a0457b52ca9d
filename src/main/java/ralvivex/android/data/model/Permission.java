package ralvivex.android.data.model;

/**
 * One permission the wizard's permission page asks for: its id doubles as the request code,
 * and set records that the user granted it.
 */
public class Permission {
    private int id;
    private boolean set;

    public Permission(int id, boolean set) {
        this.id = id;
        this.set = set;
    }

    public int getId() {
        return id;
    }

    public boolean isSet() {
        return set;
    }

    public void setSet(boolean set) {
        this.set = set;
    }
}
