/*
 * Checks the Java source text that BaseUtils generates for column accessors: one-line and
 * block-form setters and getters, and buildFuncs, which writes all setters and then all getters. A
 * column such as FIRST_NAME becomes setFirstName with the parameter first_name.
 */
package com.priteria.util;

import static org.junit.jupiter.api.Assertions.assertEquals;

import org.junit.jupiter.api.Test;

class BaseUtilsTest {

    @Test
    void accessorSources() {
        assertEquals("\npublic void setFirstName(String first_name){set(\"FIRST_NAME\", first_name);}",
                BaseUtils.buildSetFunc("String", "FIRST_NAME"));
        // The trailing true selects the multi-line block layout instead of the one-line form.
        assertEquals("\npublic int getQty()\n{\n    return getInt(\"QTY\");\n}\n", BaseUtils.buildGetFunc("int", "QTY", true));
        assertEquals("\npublic void setQty(int qty)\n{\n    set(\"QTY\", qty);\n}\n", BaseUtils.buildSetFunc("int", "QTY", true));
        assertEquals("// SETTORS\npublic void setA(double a){set(\"A\", a);}\npublic void setBC(double b_c){set(\"B_C\", b_c);}\n\n"
                + "// GETTORS\npublic double getA(){return getDouble(\"A\");}\npublic double getBC(){return getDouble(\"B_C\");}",
                BaseUtils.buildFuncs("double", new String[]{"A", "B_C"}));
    }
}
