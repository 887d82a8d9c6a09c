package com.valtenor.sdk;

/**
 * The "pagination" object of a paged GET response: the current page, the page count and the page
 * size. A perPage of 0 leaves the perPage parameter out of the request.
 */
class BCPagination {

    private int page;
    private int pageCount;
    private int perPage;

    public int getPage() {
        return page;
    }

    public int getPageCount() {
        return pageCount;
    }

    public int getPerPage() {
        return perPage;
    }

    /**
     * perPage is the only field with a setter.
     */
    public void setPerPage(int perPage) {
        this.perPage = perPage;
    }
}
