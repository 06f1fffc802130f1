// Stand-in for the host's unit field editor (a reference to a measure unit).
package kd.bos.form.field;

public class UnitEdit extends BasedataEdit {
}
