/*
 * Groups the enums used to describe where clauses and their groups: join operators, comparison
 * operators and value data types. Each constant keeps a private int code, numbered from 1 in
 * declaration order.
 */
package com.priteria.core;

public class SQLEnum {

    public enum SQLGroupOperator {

        AND(1),
        OR(2);

        private int value;

        private SQLGroupOperator(int value) {
            this.value = value;
        }
    }

    public enum SQLWhereOperator {

        EQUAL(1),
        LIKE(2),
        IN(3),
        BETWEEN(4),
        ISNULL(5),
        ISNOTNULL(6),
        GREATERTHAN(7),
        GREATERTHANEQUAL(8),
        LESSTHAN(9),
        LESSTHANEQUAL(10),
        NOTIN(11),
        ISNOTNULLANDEMPTY(12),
        NOTEQUAL(13);
        private int value;

        private SQLWhereOperator(int value) {
            this.value = value;
        }
    }

    public enum SQLWhereDataType {

        INTEGER(1),
        STRING(2),
        FLOAT(3),
        DOUBLE(4),
        DATE(5),
        DATETIME(6),        
        TIMESTAMP(7);        
        private int value;

        private SQLWhereDataType(int value) {
            this.value = value;
        }
    }

    /**
     * SQLWhere stores this type, while SQLGroup takes SQLGroupOperator; they are separate types,
     * so one cannot be passed where the other is expected.
     */
    public enum SQLWhereType {

        AND(1),
        OR(2);
        private int value;

        private SQLWhereType(int value) {
            this.value = value;
        }
    }
}
