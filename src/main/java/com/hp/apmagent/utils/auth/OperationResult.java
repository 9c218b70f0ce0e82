/*
 * Two outcomes, each paired with a fixed label string that getLabel returns.
 */
package com.hp.apmagent.utils.auth;

/**
 * Enum representing the operation result
 */
public enum OperationResult
{
	SUCCESS("Success"),
	FAIL("Fail")
	;

	private String label;

	OperationResult(String label)
    {
		this.label = label;
	}

	public String getLabel()
    {
		return label;
	}
}
