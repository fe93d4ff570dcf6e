/*
 * Module carrying one user review: the reviewer's details, a star rating, the text, and flags for
 * the first entry and the user's own review.
 */
package com.zaltator.android.appstore.model;

public class Comment extends BaseModule {

    public String iconUrl;
    public String userName;
    public String createDate;
    public int star;
    public String comment;
    public boolean isFirst;
    public boolean isMyself;
    public String userId;

}
