// Stand-in for the host platform's "value by conditions" mapping of a conversion rule; the push takes no such value.
package kd.bos.entity.botp;

public class CRValByConditions {
}
