// Stand-in for the host platform's message of an operation: which bill, what went wrong.
package kd.bos.entity.operate.result;

public interface IOperateInfo {

	Object getPkValue();

	String getTitle();

	String getMessage();
}
