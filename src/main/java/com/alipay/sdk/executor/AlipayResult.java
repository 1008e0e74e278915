/*
 * Parses a raw payment result string of semicolon-separated key={value} pairs into three fields,
 * keeping the raw text for toString. The constructor splits the input and hands each pair to
 * getValue, which cuts out the text between the braces.
 */
package com.alipay.sdk.executor;

import android.text.TextUtils;

/**
 * @files: AlipayResult
 * @describe: 对接支付宝的结果类
 */
public class AlipayResult {
    
    private String resultStatus;
    private String result;
    private String memo;
    /**
     * Kept unchanged, including null or empty input, and returned by toString.
     */
    private String rawResult;
    
    public String getResultStatus() {
        return resultStatus;
    }
    public String getMemo() {
        return memo;
    }
    public String getResult() {
        return result;
    }
    
    public AlipayResult(String rawResult) {
        this.rawResult = rawResult;
        // 判断字符串是否有效
        if (TextUtils.isEmpty(rawResult))
            return;
        
        // The resultStatus check must come before the result check, because "resultStatus=..."
        // also starts with "result".
        String[] resultParams = rawResult.split(";");
        for (String resultParam : resultParams) {
            if (resultParam.startsWith("resultStatus")) {
            	resultStatus = getValue(resultParam, "resultStatus");
            } else if (resultParam.startsWith("result")) {
            	result = getValue(resultParam, "result");
            } else if (resultParam.startsWith("memo")) {
            	memo = getValue(resultParam, "memo");
            }
        }
    }
    
    /**
     * Takes the text after "key={" up to the last "}" in the pair, so "memo={a}" gives start 6 and
     * end 7, returning "a"; a pair with no "}" makes substring throw and yields null.
     */
    private String getValue(String content, String key) {
        String prefix = key + "={";
        
        try {
            return content.substring(content.indexOf(prefix) + prefix.length(),
                    content.lastIndexOf("}"));
        }catch(Exception e) {
            e.printStackTrace();
        }
        
        return null;
    }
    
    @Override
    public String toString() {
        return rawResult;
    }
}
