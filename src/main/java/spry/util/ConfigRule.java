package spry.util;

/**
 * Marks an object made from a line of a config file.
 */
public interface ConfigRule {
}
