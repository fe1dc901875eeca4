/*
 * Extra data that a Compare can carry through setAttachment. The HBase sub-row variant records an
 * offset and a length, and the data-column variant holds no fields.
 */
package com.obnera.bdp.common.condition;

public abstract class CompareAttachment {
    public static class HbaseSubRowCompareAttachment extends CompareAttachment{
        /**
         * Neither value is checked; any int, negative included, is stored as given.
         */
        private int subOffset;
        private int subLength;

        public HbaseSubRowCompareAttachment(int subOffset, int subLength) {
            this.subOffset = subOffset;
            this.subLength = subLength;
        }

        public int getSubOffset() {
            return subOffset;
        }

        public void setSubOffset(int subOffset) {
            this.subOffset = subOffset;
        }

        public int getSubLength() {
            return subLength;
        }

        public void setSubLength(int subLength) {
            this.subLength = subLength;
        }
    }

    public static class HbaseDataColumnCompareAttachment extends CompareAttachment{

    }
}
