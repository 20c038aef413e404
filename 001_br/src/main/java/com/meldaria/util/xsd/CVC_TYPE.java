/*
 * Maps schema-validation error codes to the formatter that rewrites that kind of error. findByText
 * picks the constant whose code appears in an error line, and getInstance builds a fresh formatter
 * for it.
 */
package com.meldaria.util.xsd;

import com.meldaria.util.xsd.types.CvcComplexType24a;
import com.meldaria.util.xsd.types.CvcComplexType24b;
import com.meldaria.util.xsd.types.CvcEnumerationValid;
import com.meldaria.util.xsd.types.CvcPatternValid;
import com.meldaria.util.xsd.types.CvcType313;

public enum CVC_TYPE
{
	CVC_PATTERN_VALID("cvc-pattern-valid"){
        ICvcValidation getInstance() {
            return new CvcPatternValid();
        }
    },
	CVC_TYPE_3_1_3("cvc-type.3.1.3"){
        ICvcValidation getInstance() {
            return new CvcType313();
        }
    },
	CVC_TYPE_2_4_A("cvc-complex-type.2.4.a"){
        ICvcValidation getInstance() {
            return new CvcComplexType24a();
        }
    },
	CVC_TYPE_2_4_B("cvc-complex-type.2.4.b"){
        ICvcValidation getInstance() {
            return new CvcComplexType24b();
        }
    },
	CVC_ENUMERATION_VALID("cvc-enumeration-valid"){
        ICvcValidation getInstance() {
            return new CvcEnumerationValid();
        }
    };
	
	private String type;
	/**
	 * Each constant overrides this to return a new formatter object on every call.
	 */
	abstract ICvcValidation getInstance();

	private CVC_TYPE(String type)
	{
		this.type = type;
	}

	/**
	 * Returns the first constant, in declaration order, whose code is a substring of text, or null
	 * when none matches; a null text throws NullPointerException.
	 */
	public static CVC_TYPE findByText(String text)
	{
		for (CVC_TYPE cvc : CVC_TYPE.values())
		{
			if (text.contains(cvc.type))
			{
				return cvc;
			}
		}
		return null;
	}
}
