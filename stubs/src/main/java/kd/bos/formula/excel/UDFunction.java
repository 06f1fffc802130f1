// Stand-in for the platform's formula engine user function: a named function a formula can call.
package kd.bos.formula.excel;

public interface UDFunction {

	String getName();

	Object call(Object... params);
}
