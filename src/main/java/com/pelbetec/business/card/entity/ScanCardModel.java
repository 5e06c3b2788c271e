/*
 * Holds a business-card text recognition response: a log id, a count, and words_result. In
 * words_result each recognised field, such as NAME, MOBILE or COMPANY, is a list of strings,
 * because one card can hold several values. getCompany and getContent turn these lists into single
 * display strings, returning an empty string for a missing or empty list.
 */
package com.pelbetec.business.card.entity;

import java.util.List;

/**
 * 扫描名片结果
 */

public class ScanCardModel {

    /**
     * Boxed types, so a value that was never set stays null rather than 0.
     */
    private Long log_id;
    private Integer words_result_num;
    private WordsResultModel words_result;

    public Long getLog_id() {
        return log_id;
    }

    public WordsResultModel getWords_result() {
        return words_result;
    }

    public Integer getWords_result_num() {
        return words_result_num;
    }

    public void setLog_id(Long log_id) {
        this.log_id = log_id;
    }

    public void setWords_result(WordsResultModel words_result) {
        this.words_result = words_result;
    }

    public void setWords_result_num(Integer words_result_num) {
        this.words_result_num = words_result_num;
    }

    /**
     * Some lists are public and some private, but each one also has a getter and a setter.
     */
    public static class WordsResultModel {
        private List<String> ADDR;
        private List<String> COMPANY;
        public List<String> EMAIL;
        private List<String> FAX;
        public List<String> MOBILE;
        public List<String> NAME;
        private List<String> PC;
        public List<String> TEL;
        public List<String> TITLE;
        public List<String> URL;

        public List<String> getADDR() {
            return ADDR;
        }

        public List<String> getCOMPANY() {
            return COMPANY;
        }

        /**
         * Uses only the first company entry, trimmed; for example [" North Office ", "X"] gives
         * "North Office".
         */
        public String getCompany() {
            if (COMPANY == null || COMPANY.isEmpty()) {
                return "";
            }
            return COMPANY.get(0).trim();
        }

        /**
         * Joins every entry with two spaces and trims the ends; for example ["a", "b"] builds "a
         * b  " and returns "a  b". A null entry appends the text "null".
         */
        public String getContent(List<String> list) {
            if (list == null || list.isEmpty()) {
                return "";
            }
            StringBuilder sb = new StringBuilder();
            for (String s : list) {
                sb.append(s);
                sb.append("  ");
            }
            return sb.toString().trim();
        }

        public List<String> getEMAIL() {
            return EMAIL;
        }

        public List<String> getFAX() {
            return FAX;
        }

        public List<String> getMOBILE() {
            return MOBILE;
        }

        public List<String> getNAME() {
            return NAME;
        }

        public List<String> getPC() {
            return PC;
        }

        public List<String> getTEL() {
            return TEL;
        }

        public List<String> getTITLE() {
            return TITLE;
        }

        public List<String> getURL() {
            return URL;
        }

        public void setADDR(List<String> ADDR) {
            this.ADDR = ADDR;
        }

        public void setCOMPANY(List<String> COMPANY) {
            this.COMPANY = COMPANY;
        }

        public void setEMAIL(List<String> EMAIL) {
            this.EMAIL = EMAIL;
        }

        public void setFAX(List<String> FAX) {
            this.FAX = FAX;
        }

        public void setMOBILE(List<String> MOBILE) {
            this.MOBILE = MOBILE;
        }

        public void setNAME(List<String> NAME) {
            this.NAME = NAME;
        }

        public void setPC(List<String> PC) {
            this.PC = PC;
        }

        public void setTEL(List<String> TEL) {
            this.TEL = TEL;
        }

        public void setTITLE(List<String> TITLE) {
            this.TITLE = TITLE;
        }

        public void setURL(List<String> URL) {
            this.URL = URL;
        }
    }
}
