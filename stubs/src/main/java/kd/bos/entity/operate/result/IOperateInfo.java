// Stand-in for the host platform's message of an operation: which bill, what went wrong.
package kd.bos.entity.operate.result;

import kd.bos.entity.validate.ErrorLevel;

public interface IOperateInfo {

	Object getPkValue();

	String getTitle();

	String getMessage();

	ErrorLevel getLevel();
}
