/*
 * Computes a merge key that identifies rows sharing the same merge dimensions. Dimension names are
 * sorted, and "name:value," is appended for each value that is not a database default: null, a
 * blank string, a zero BigDecimal, or anything whose toString is "0". The string is then hashed
 * with SHA-256 and Base64-encoded. One entry point reads a DynamicObject through
 * ManualScheduleHelper's dimension metadata and field map and stores the key in "mergekey"; the
 * other reads a query Row and returns the key, for updateMergeKeyByFilter. Sorting keeps the key
 * independent of list order.
 */
package kd.mmc.pfcs.business.helper.prolineschedule;

import java.math.BigDecimal;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.Base64;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import kd.bos.algo.Row;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.property.BasedataProp;
import kd.bos.exception.KDBizException;

/**
 * 合并键
 *
 */
public class MergeKeyHelper {

    /**
     * 计算合并key
     *
     * @param dyn 需要同步的未编排单据
     */
    public static void calKeyStr(DynamicObject dyn) {
        //合并key字段映射关系
        Map<String, IDataEntityProperty> mergeDimensionMap = ManualScheduleHelper.getMergeDimensionMap();
        //维度字段
        List<String> keyCols = ManualScheduleHelper.getMergeDimension().stream().sorted().collect(Collectors.toList());
        StringBuilder sb = new StringBuilder();

        for (String keyCol : keyCols) {
            IDataEntityProperty property = mergeDimensionMap.get(keyCol);
            Object value = null;
            if (property instanceof BasedataProp) {
                // Basedata dimensions are read as long ids. The field name goes through the
                // order-to-plan map, so sourceunit is read from "unit".
                value = PlanWriteBackOrderHelper.getDynamicObjectLongValue(dyn, ManualScheduleHelper.getPlanFieldByOrder(keyCol));
            } else {
                value = dyn.get(ManualScheduleHelper.getPlanFieldByOrder(keyCol));
            }
            //非默认值则参与合并key计算
            if (!isDbDefaultValue(value)) {
                // For example, productorg 100 and materiel 5 with the other dimensions at default
                // produce "materiel:5,productorg:100," before hashing.
                sb.append(keyCol).append(':').append(value).append(',');
            }
        }
        // When every dimension is at its default, the hash of an empty string is stored, so all
        // such rows share one key.
        dyn.set("mergekey", getKeyStr(sb.toString()));
    }

    /**
     * 计算合并key
     *
     * @param row     要计算合并key的数据
     * @param keyCols 维度字段
     * @return 合并key
     */
    public static String calKeyStr(Row row, List<String> keyCols) {
        //维度字段
        keyCols = keyCols.stream().sorted().collect(Collectors.toList());
        StringBuilder sb = new StringBuilder();

        for (String keyCol : keyCols) {
            Object value = row.get(keyCol);
            //非默认值则参与合并key计算
            if (!isDbDefaultValue(value)) {
                sb.append(keyCol).append(':').append(value).append(',');
            }
        }
        return getKeyStr(sb.toString());
    }

    private static boolean isDbDefaultValue(Object value) {
        if (value == null) {
            return true;
        }
        if (value.getClass() == String.class) {
            return StringUtils.isBlank((String) value);
        } else if (value.getClass() == BigDecimal.class) {
            return ((BigDecimal) value).compareTo(BigDecimal.ZERO) == 0;
        } else {
            // Other types count as default only when their text is "0", for example a Long 0 id.
            return value.toString().equals("0");
        }
    }

    /**
     * 获取SHA字符串,摘要算法.
     *
     * @param message 明文字符串,按utf-8字节计算
     * @return base64形式的摘要
     */
    private static String getKeyStr(String message) {
        return getSHA256Base64Str(message);
    }

    /**
     * sha-256摘要,base64形式.
     *
     * @param message 明文字符串,按utf-8字节计算
     * @return base64形式的摘要.
     */
    private static String getSHA256Base64Str(String message) {
        MessageDigest digest;
        try {
            digest = MessageDigest.getInstance("SHA-256");
            digest.update(message.getBytes(StandardCharsets.UTF_8));
            byte[] computation = digest.digest();
            return Base64.getEncoder().encodeToString(computation);
        } catch (NoSuchAlgorithmException e) {
            // A missing SHA-256 provider is rethrown as KDBizException carrying the plain message.
            throw new KDBizException(String.format("MergeKeyHelper:[%s] args:[%s]", e.getMessage(), message));
        }
    }
}
