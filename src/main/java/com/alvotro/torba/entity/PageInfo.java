/*
 * Pagination state of a topic page, held as two public mutable ints and compared by value, so
 * DetailedTopicData equality also covers paging.
 */
package com.alvotro.torba.entity;

import java.io.Serializable;
import java.util.Objects;

public class PageInfo implements Serializable {
    public int currentPage;
    public int pageCount;

    public PageInfo() {
        this(0,0);
    }

    public PageInfo(int currentPage, int pageCount) {
        this.currentPage = currentPage;
        this.pageCount = pageCount;
    }

    @Override
    public String toString() {
        // Russian display text: (2, 5) gives "Страница 2 из 5".
        return "Страница "+currentPage+" из "+pageCount;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;
        PageInfo pageInfo = (PageInfo) o;
        return currentPage == pageInfo.currentPage && pageCount == pageInfo.pageCount;
    }

    @Override
    public int hashCode() {
        return Objects.hash(currentPage, pageCount);
    }
}
