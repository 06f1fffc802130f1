// Stand-in for the platform's balance column data type: a dimension column or a measure (quantity) column.
package kd.bos.entity.balance;

public enum BizDataType {
	/** Dimension column: says which balance row a value belongs to. */
	DIM,
	/** Measure column: a quantity summed into the balance row. */
	MT
}
