package spry.model.test;

/**
 * The result of a parametric test: a measured value.
 */
public interface ParametricTestResult extends TestResult {
}
