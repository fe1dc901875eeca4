/*
 * Chooses how HBase filters are built for a condition. Each constant decides how a list of filters
 * is combined and which HbaseAssistant method turns a single ICompare into a filter. BASIC and
 * HROW combine with a FilterList. HDATA uses a CompositeFilter set to a fixed column family and
 * qualifier, with field names, types and separator taken from the scope's CtlMsg and the length of
 * the scope's row version.
 */
package com.obnera.bdp.common.condition;

import com.obnera.bdp.common.config.FieldConfig;
import com.obnera.bdp.common.control.ClusterConstant;
import com.obnera.bdp.common.control.CtlMsg;

import java.util.ArrayList;
import java.util.List;

import org.apache.hadoop.hbase.filter.CompositeFilter;
import org.apache.hadoop.hbase.filter.Filter;
import org.apache.hadoop.hbase.filter.FilterList;
import org.apache.hadoop.hbase.filter.HCellField;

public enum FilterSchema {

    BASIC {
        @Override
        public Filter builderFilterList(QueryScope scope, ICompare.Connector connector, List<Filter> filters) {
            // and maps to MUST_PASS_ALL; or, and also a null connector, map to MUST_PASS_ONE.
            return new FilterList(connector == ICompare.Connector.and ?  FilterList.Operator.MUST_PASS_ALL : FilterList.Operator.MUST_PASS_ONE, filters);
        }

        @Override
        public Filter toOccurComponent(QueryScope scope, ICompare icompare) {
            return HbaseAssistant.getInstance().toBasicOccurComponent(scope, icompare);
        }

    },
    /**
     * Combines exactly like BASIC; only the method used for a single compare differs.
     */
    HROW {
        @Override
        public Filter builderFilterList(QueryScope scope, ICompare.Connector connector, List<Filter> filters) {
            return new FilterList(connector == ICompare.Connector.and ?  FilterList.Operator.MUST_PASS_ALL : FilterList.Operator.MUST_PASS_ONE, filters);
        }

        @Override
        public Filter toOccurComponent(QueryScope scope, ICompare icompare) {
            return HbaseAssistant.getInstance().toRowOccurComponent(scope, icompare);
        }
    },
    HDATA {
        @Override
        public Filter builderFilterList(QueryScope scope, ICompare.Connector connector, List<Filter> filters) {
            // Unlike the other two schemas, this one needs a non-null scope, because the field
            // list, separator and row length all come from it.
            if(scope == null) throw new RuntimeException("缺失scope参数");
            CompositeFilter compositeFilter = new CompositeFilter(connector == ICompare.Connector.and ?  CompositeFilter.Operator.MUST_PASS_ALL : CompositeFilter.Operator.MUST_PASS_ONE, filters);
            compositeFilter.setColumnFamily(ClusterConstant.COMPLEX_FAMILY_BYTES);
            compositeFilter.setColumnQualifier(ClusterConstant.COMPLEX_COLUMN_BYTES);

            CtlMsg ctlMsg = scope.getCtlMsg();
            List<HCellField> cellFields = new ArrayList<>();

            // One HCellField per configured field, in fieldSchema order, carrying its control name
            // and type.
            for(FieldConfig fieldConfig : ctlMsg.fieldSchema){
                cellFields.add(new HCellField(fieldConfig.getCtlName(), fieldConfig.getType()));
            }

            compositeFilter.setCellFields(cellFields);
            compositeFilter.setSeperator(ctlMsg.fieldSep);
            // The row length is the character count of the scope's row version string.
            compositeFilter.setRowLength(scope.getRowVersion().length());
            return compositeFilter;
        }

        @Override
        public Filter toOccurComponent(QueryScope scope, ICompare icompare) {
            return HbaseAssistant.getInstance().toDataOccurComponent(scope, icompare);
        }
    };

    public abstract Filter builderFilterList(QueryScope scope, ICompare.Connector connector, List<Filter> filters);

    public abstract Filter toOccurComponent(QueryScope scope, ICompare compare);

}
