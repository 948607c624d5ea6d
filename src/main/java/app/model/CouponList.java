/*
 * Holds one lesson in nested plain objects. CouponList carries the lesson's own fields and an
 * ordered list of CouponDetail captions. Each caption has a time span in milliseconds, its texts,
 * and up to five practice items: Category, Merchant, Stock, Rules and Discount. Nothing is
 * computed or checked here: every value, including lastCaptionEnd, is stored as set. Lists are
 * kept by reference, so a change made through a getter changes this object.
 */
package app.model;

import java.util.ArrayList;

/**
 * A lesson: its lecture number, the next lecture and its Korean flag, thumbnail, media URL, title,
 * type, description, status, captions and the end of its last caption.
 */
public class CouponList {

    private String lecno;
    /**
     * Lecture number of the lesson that follows, kept as a string like lecno.
     */
    private String nextLecno;
    private String nextKor;
    private String thumbnail;
    /**
     * Address of the lesson's media, stored as given.
     */
    private String movurl;
    private String title;
    private String type;
    private String description;
    private String status;
    /**
     * The captions in order. The list object passed in is stored and returned as is, not copied.
     */
    private ArrayList<CouponDetail> coupons;
    /**
     * Set on its own, in ms, and not derived from coupons here, so it can disagree with the last
     * caption's end if the two are set apart.
     */
    private long lastCaptionEnd;

    public String getLecno() {
        return lecno;
    }

    public void setLecno(String lecno) {
        this.lecno = lecno;
    }

    public String getNextLecno() {
        return nextLecno;
    }

    public void setNextLecno(String nextLecno) {
        this.nextLecno = nextLecno;
    }

    public String getNextKor() {
        return nextKor;
    }

    public void setNextKor(String nextKor) {
        this.nextKor = nextKor;
    }

    public void setThumbnail(String thumbnail) {
        this.thumbnail = thumbnail;
    }

    public String getMovurl() {
        return movurl;
    }

    public void setMovurl(String movurl) {
        this.movurl = movurl;
    }

    public String getTitle() {
        return title;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public String getType() {
        return type;
    }

    public void setType(String type) {
        this.type = type;
    }

    public void setDescription(String description) {
        this.description = description;
    }

    public String getStatus() {
        return status;
    }

    public void setStatus(String status) {
        this.status = status;
    }

    public ArrayList<CouponDetail> getCoupons() {
        return coupons;
    }

    public void setCoupons(ArrayList<CouponDetail> coupons) {
        this.coupons = coupons;
    }

    public long getLastCaptionEnd() {
        return lastCaptionEnd;
    }

    public void setLastCaptionEnd(long lastCaptionEnd) {
        this.lastCaptionEnd = lastCaptionEnd;
    }

    /**
     * A caption: start and end in ms, English and Korean text, and the practice items it carries.
     */
    public static class CouponDetail {

        /**
         * Milliseconds, like end; a caption with start 1500 and end 4200 lasts 2.7 s. Both are 0
         * until set.
         */
        private long start;
        private long end;
        private String eng;
        private String kor;
        /**
         * Each practice item stays null until set, so a caption can carry any mix of them.
         */
        private Category category;
        private Merchant merchant;
        private Stock stock;
        private Rules rules;
        private Discount discount;

        public long getStart() {
            return start;
        }

        public void setStart(long start) {
            this.start = start;
        }

        public long getEnd() {
            return end;
        }

        public void setEnd(long end) {
            this.end = end;
        }

        public String getEng() {
            return eng;
        }

        public void setEng(String eng) {
            this.eng = eng;
        }

        public String getKor() {
            return kor;
        }

        public void setKor(String kor) {
            this.kor = kor;
        }

        public Category getCategory() {
            return category;
        }

        public void setCategory(Category category) {
            this.category = category;
        }

        public Merchant getMerchant() {
            return merchant;
        }

        public void setMerchant(Merchant merchant) {
            this.merchant = merchant;
        }

        public Stock getStock() {
            return stock;
        }

        public void setStock(Stock stock) {
            this.stock = stock;
        }

        public Rules getRules() {
            return rules;
        }

        public void setRules(Rules rules) {
            this.rules = rules;
        }

        public Discount getDiscount() {
            return discount;
        }

        public void setDiscount(Discount discount) {
            this.discount = discount;
        }

        /**
         * A caption's vocabulary: the English word, its Korean, and a second English form.
         */
        public static class Category {

            /**
             * Category and Merchant have the same three fields but are separate types, so each
             * caption can hold one of each.
             */
            private String eng;
            private String kor;
            /**
             * A second English form, set separately from eng.
             */
            private String eng2;

            public String getEng() {
                return eng;
            }

            public void setEng(String eng) {
                this.eng = eng;
            }

            public String getKor() {
                return kor;
            }

            public void setKor(String kor) {
                this.kor = kor;
            }

            public String getEng2() {
                return eng2;
            }

            public void setEng2(String eng2) {
                this.eng2 = eng2;
            }
        }

        /**
         * A caption's pattern: the English pattern, its Korean, and a second English form.
         */
        public static class Merchant {

            /**
             * Same shape as Category: English pattern, Korean and a second English form.
             */
            private String eng;
            private String kor;
            private String eng2;

            public String getEng() {
                return eng;
            }

            public void setEng(String eng) {
                this.eng = eng;
            }

            public String getKor() {
                return kor;
            }

            public void setKor(String kor) {
                this.kor = kor;
            }

            public String getEng2() {
                return eng2;
            }

            public void setEng2(String eng2) {
                this.eng2 = eng2;
            }
        }

        /**
         * A word-order dictation: its index, how many captions ahead it is announced, and its words
         * in order.
         */
        public static class Stock {

            /**
             * Both ints are 0 until set.
             */
            private int index;
            private int count;
            /**
             * The words in their right order, for example "I", "am", "here".
             */
            private ArrayList<String> dictations;

            public int getIndex() {
                return index;
            }

            public void setIndex(int index) {
                this.index = index;
            }

            public int getCount() {
                return count;
            }

            public void setCount(int count) {
                this.count = count;
            }

            public ArrayList<String> getDictations() {
                return dictations;
            }

            public void setDictations(ArrayList<String> dictations) {
                this.dictations = dictations;
            }
        }

        /**
         * A quiz: its index, how many captions ahead it is announced, the question, the answers
         * (the right one first) and the explanation.
         */
        public static class Rules {

            /**
             * Both ints are 0 until set, like Stock's.
             */
            private int index;
            private int count;
            private String question;
            /**
             * The right answer is at index 0. The list is stored as given, so any reordering for
             * display has to keep track of where that answer went.
             */
            private ArrayList<String> examples;
            private String explanation;

            public int getIndex() {
                return index;
            }

            public void setIndex(int index) {
                this.index = index;
            }

            public int getCount() {
                return count;
            }

            public void setCount(int count) {
                this.count = count;
            }

            public String getQuestion() {
                return question;
            }

            public void setQuestion(String question) {
                this.question = question;
            }

            public ArrayList<String> getExamples() {
                return examples;
            }

            public void setExamples(ArrayList<String> examples) {
                this.examples = examples;
            }

            public String getExplanation() {
                return explanation;
            }

            public void setExplanation(String explanation) {
                this.explanation = explanation;
            }
        }

        /**
         * A speaking item: its index, how many captions ahead it is announced, its graph and the
         * teacher's sound.
         */
        public static class Discount {

            /**
             * Both ints are 0 until set, like those of Stock and Rules.
             */
            private int index;
            private int count;
            /**
             * Graph and sound are kept as strings and not parsed here.
             */
            private String graph;
            private String sound;

            public int getIndex() {
                return index;
            }

            public void setIndex(int index) {
                this.index = index;
            }

            public int getCount() {
                return count;
            }

            public void setCount(int count) {
                this.count = count;
            }

            public String getGraph() {
                return graph;
            }

            public void setGraph(String graph) {
                this.graph = graph;
            }

            public String getSound() {
                return sound;
            }

            public void setSound(String sound) {
                this.sound = sound;
            }
        }
    }
}
