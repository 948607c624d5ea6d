package app.model;

import java.util.ArrayList;

/**
 * A lesson: its lecture number, the next lecture and its Korean flag, thumbnail, media URL, title,
 * type, description, status, captions and the end of its last caption.
 */
public class CouponList {

    private String lecno;
    private String nextLecno;
    private String nextKor;
    private String thumbnail;
    private String movurl;
    private String title;
    private String type;
    private String description;
    private String status;
    private ArrayList<CouponDetail> coupons;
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

        private long id;
        private long expireTime;
        private String title;
        private String imageUrl;
        private Category category;
        private Merchant merchant;
        private Stock stock;
        private Rules rules;
        private Discount discount;

        public long getId() {
            return id;
        }

        public void setId(long id) {
            this.id = id;
        }

        public long getExpireTime() {
            return expireTime;
        }

        public void setExpireTime(long expireTime) {
            this.expireTime = expireTime;
        }

        public String getTitle() {
            return title;
        }

        public void setTitle(String title) {
            this.title = title;
        }

        public String getImageUrl() {
            return imageUrl;
        }

        public void setImageUrl(String imageUrl) {
            this.imageUrl = imageUrl;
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

            private String name;
            private String group;
            private String iconUrl;

            public String getName() {
                return name;
            }

            public void setName(String name) {
                this.name = name;
            }

            public String getGroup() {
                return group;
            }

            public void setGroup(String group) {
                this.group = group;
            }

            public String getIconUrl() {
                return iconUrl;
            }

            public void setIconUrl(String iconUrl) {
                this.iconUrl = iconUrl;
            }
        }

        /**
         * A caption's pattern: the English pattern, its Korean, and a second English form.
         */
        public static class Merchant {

            private String name;
            private String address;
            private String phone;

            public String getName() {
                return name;
            }

            public void setName(String name) {
                this.name = name;
            }

            public String getAddress() {
                return address;
            }

            public void setAddress(String address) {
                this.address = address;
            }

            public String getPhone() {
                return phone;
            }

            public void setPhone(String phone) {
                this.phone = phone;
            }
        }

        /**
         * A word-order dictation: its index, how many captions ahead it is announced, and its words
         * in order.
         */
        public static class Stock {

            private int remaining;
            private int total;
            private ArrayList<String> branches;

            public int getRemaining() {
                return remaining;
            }

            public void setRemaining(int remaining) {
                this.remaining = remaining;
            }

            public int getTotal() {
                return total;
            }

            public void setTotal(int total) {
                this.total = total;
            }

            public ArrayList<String> getBranches() {
                return branches;
            }

            public void setBranches(ArrayList<String> branches) {
                this.branches = branches;
            }
        }

        /**
         * A quiz: its index, how many captions ahead it is announced, the question, the answers
         * (the right one first) and the explanation.
         */
        public static class Rules {

            private int minQuantity;
            private int limit;
            private String unit;
            private ArrayList<String> allowedItems;
            private String note;

            public int getMinQuantity() {
                return minQuantity;
            }

            public void setMinQuantity(int minQuantity) {
                this.minQuantity = minQuantity;
            }

            public int getLimit() {
                return limit;
            }

            public void setLimit(int limit) {
                this.limit = limit;
            }

            public String getUnit() {
                return unit;
            }

            public void setUnit(String unit) {
                this.unit = unit;
            }

            public ArrayList<String> getAllowedItems() {
                return allowedItems;
            }

            public void setAllowedItems(ArrayList<String> allowedItems) {
                this.allowedItems = allowedItems;
            }

            public String getNote() {
                return note;
            }

            public void setNote(String note) {
                this.note = note;
            }
        }

        /**
         * A speaking item: its index, how many captions ahead it is announced, its graph and the
         * teacher's sound.
         */
        public static class Discount {

            private int amount;
            private int percent;
            private String label;
            private String code;

            public int getAmount() {
                return amount;
            }

            public void setAmount(int amount) {
                this.amount = amount;
            }

            public int getPercent() {
                return percent;
            }

            public void setPercent(int percent) {
                this.percent = percent;
            }

            public String getLabel() {
                return label;
            }

            public void setLabel(String label) {
                this.label = label;
            }

            public String getCode() {
                return code;
            }

            public void setCode(String code) {
                this.code = code;
            }
        }
    }
}
