package spry.util;

/**
 * The program's settings.
 */
public class ApplicationSettings {

    /**
     * @return the option's value; false when it cannot be read
     */
    public static boolean checkOptionSafely(String name) {
        try {
            return NewOptionsManager.getInstance().optionIsTrue(name);
        } catch (RuntimeException e) {
            return false;
        }
    }
}
