package cern.accsoft.security.rba;

/**
 * Helpers for role arrays.
 */
public final class RoleUtils {

    private RoleUtils() {
    }

    /**
     * @return the names of the given roles, in the same order
     */
    public static String[] getRoleNames(Role[] roles) {
        String[] names = new String[roles.length];
        for (int i = 0; i < roles.length; i++) {
            names[i] = roles[i].getName();
        }
        return names;
    }
}
