package cern.accsoft.security.rba;

/**
 * A role granted to a user, known by its name.
 */
public class Role {

    private final String name;

    public Role(String name) {
        this.name = name;
    }

    public String getName() {
        return name;
    }
}
