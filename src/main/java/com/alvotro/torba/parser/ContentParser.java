/*
 * Extracts data from forum HTML pages with jsoup. It reads topic lists from listing, search and
 * bookmark pages, and a topic's details and posts. It also finds captcha fields, registration
 * messages, torrent links and paging numbers. Each public method takes the raw page text, parses
 * it into a Document and reads elements by CSS selectors; a field whose selector finds nothing is
 * left unset. The class keeps no state, so calls can come in any order, and getDetailedTopicData
 * reuses getPages(Document) and checkFutureStatus(Document) on its already parsed document.
 * optimizeFilmPage rewrites a page, and getCountOptimizedAvatar counts the blocks that rewrite
 * inserts.
 */
package com.alvotro.torba.parser;

import com.alvotro.torba.entity.DetailedTopicData;
import com.alvotro.torba.entity.PageInfo;
import com.alvotro.torba.entity.PostData;
import com.alvotro.torba.entity.TopicInfo;
import com.alvotro.torba.helper.UrlModifier;
import com.alvotro.torba.tasks.BookmarkTask;

import java.nio.charset.Charset;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.jsoup.Jsoup;
import org.jsoup.nodes.Document;
import org.jsoup.nodes.Element;
import org.jsoup.select.Elements;

public class ContentParser {

    /**
     * Builds one TopicInfo per tr.hl-tr row inside #main_content_wrap, in page order. A row whose
     * cells match none of the selectors still adds a TopicInfo with every field unset. An empty
     * page gives an empty list. A null builder throws at toString.
     */
    public ArrayList<TopicInfo> getTopics(StringBuilder body) {
        String strBody = body.toString();
        Document doc = Jsoup.parse(strBody);
        Elements trs = doc.select("#main_content_wrap tr.hl-tr");
        ArrayList<TopicInfo> list = new ArrayList<>();
        for (int i = 0; i < trs.size(); i++) {
            Element curNode = trs.get(i);

            TopicInfo info = new TopicInfo();
            Elements block = curNode.select("td a.torTopic");
            if (block.size() > 0) {
                info.setName(block.get(0).text());
                info.setRelativeUrl(block.get(0).attr("href"));
            }
            block = curNode.select("td a.topicAuthor");
            if (block.size() > 0) {
                info.setTorrentAuthor(block.get(0).text());
            }
            block = curNode.select("td .seedmed");
            if (block.size() > 0) {
                info.setSeedCount(block.get(0).text());
            }
            block = curNode.select("td .leechmed");
            if (block.size() > 0) {
                info.setLeechCount(block.get(0).text());
            }
            // Selects the first bold element of the second paragraph in a cell and stores its text
            // as the download count.
            block = curNode.select("td > p:nth-child(2) > b:nth-child(1)");
            if (block.size() > 0) {
                info.setDownloadCount(block.get(0).text());
            }

            block = curNode.select(".dl-stub");
            if (block.size() > 0) {
                info.setSize(block.get(0).text());
            }

            // The icon text goes through getStatusByIcon, so an unrecognised symbol is stored as
            // verified rather than left unset.
            block = curNode.select(".tor-icon");
            if (block.size() > 0) {
                TopicInfo.TopicStatus status = getStatusByIcon(block.get(0).text());
                info.setStatus(status);
            }

            // Selects the first paragraph of the fifth cell in the row and stores its text as the
            // registration date.
            block = curNode.select("td:nth-child(5) > p:nth-child(1)");
            if (block.size() > 0) {
                info.setRegisterDate(block.get(0).text());
            }

            list.add(info);
        }

        return list;
    }

    /**
     * Maps trimmed icon text to a status. "T" gives temporary, "*" gives not verified, "#" gives
     * doubtful, and the escaped single symbol gives premoderation. Any other text, including an
     * empty string, keeps the STATUS_VERIFIED default.
     */
    private TopicInfo.TopicStatus getStatusByIcon(String str) {
        TopicInfo.TopicStatus status = TopicInfo.TopicStatus.STATUS_VERIFIED;
        str = str.trim();
        switch (str) {
            case "T" :
                status = TopicInfo.TopicStatus.STATUS_TEMPORARY;
                break;
            case "*" :
                status = TopicInfo.TopicStatus.STATUS_NOT_VERIFIED;
                break;
            case "#" :
                status = TopicInfo.TopicStatus.STATUS_DOUBDTFUL;
                break;
            case "\u220f" :
                status = TopicInfo.TopicStatus.STATUS_PREMODERATION;
                break;
        }

        return status;
    }

    /**
     * Returns null for a null or empty body. Otherwise every field is filled independently, so a
     * partly matching page yields a partly filled object.
     */
    public DetailedTopicData getDetailedTopicData(StringBuilder body) {
        if (    body == null ||
                body.toString().equals("")   ) {
            return null;
        }
        Document doc = Jsoup.parse(body.toString());
        DetailedTopicData data = new DetailedTopicData();
        // Takes the text of the first element nested seven span levels deep under a post body as
        // the secondary title.
        Elements block = doc.select(".post_wrap .post_body>span>span>span>span>span>span>span");
        if (block.size() > 0) {
            data.setSecondTitle(block.get(0).text());
        }
        block = doc.select("title");
        if (block.size() > 0) {
            data.setTitle(block.get(0).text());
        }

        // Uses last() rather than get(0), so when several right-aligned post images match, the
        // title attribute of the final one becomes the picture URL.
        block = doc.select(".post_body .postImg.postImgAligned.img-right");
        if (block.size() > 0) {
            data.setPictureUrl(block.last().attr("title"));
        }

        Elements posts = doc.select(".message");
        ArrayList<PostData> listPostData = new ArrayList<>();
        for (int i = 0; i < posts.size(); i++) {
            Element postBlock = posts.get(i);
            PostData post = new PostData();
            // Only the post at index 0 gets its body HTML stored; later posts carry just their
            // permalink URL.
            if (posts.indexOf(postBlock) == 0) {
                Elements first = postBlock.select(".post_body");
                if (first.size() > 0) {
                    post.setBodyHtml(first.get(0).outerHtml());
                }
            }
            Elements postLink = postBlock.select(".post_head .post-time .p-link");
            if (postLink.size() > 0) {
                post.setUrl(postLink.get(0).attr("href"));
            }
            listPostData.add(post);
        }

        // toArray with a one-slot array means an empty post list still yields an array of length 1
        // whose only entry is null. A list of one post fills that slot, and a larger list gets a
        // new array of its own size.
        data.setPosts(listPostData.toArray(new PostData[1]));

        block = doc.select("#topic-title");
        if (block.size() > 0) {
            // Splitting the href on "t=" works like this: "viewtopic.php?t=123" gives
            // ["viewtopic.php?", "123"], so the id is "123". An href with no "t=", with "t=" at
            // its very end (the trailing empty piece is dropped), or with "t=" twice does not
            // split into exactly two parts, and the id stays "".
            String[] temp = block.get(0).attr("href").split("t=");
            String id = "";
            if (temp.length == 2)
                id = temp[1];
            data.setTopicId(id);
        }

        // The patterns search the raw text, not the parsed DOM, because the values sit in script
        // text. For example, "form_token: 'ab12'" yields ab12. groupCount is always 1 for these
        // patterns, so the check after find is always true.
        Pattern regForm = Pattern.compile("form_token:\\s+'(\\w+)'");
        Matcher m = regForm.matcher(body);
        if(m.find()) {
            if (m.groupCount() > 0) {
                data.setFormToken(m.group(1));
            }
        }
        m = Pattern.compile("forum_id:\\s+'(\\d+)'").matcher(body);
        if(m.find()) {
            if (m.groupCount() > 0) {
                data.setForumId(m.group(1));
            }
        }
        data.setPageInfo(getPages(doc));

        // Marked bookmarked only for ACTION_REMOVE, which needs #del_future_dl present and
        // #add_future_dl absent; ACTION_ADD and ACTION_NONE leave the flag unset.
        if (checkFutureStatus(doc) == BookmarkTask.ActionTypes.ACTION_REMOVE) {
            data.setBookmarked(true);
        }

        block = doc.select(".magnet-link");
        if (block.size() > 0) {
            data.setMagnetLink(block.get(0).attr("href"));
        }

        return data;
    }

    /**
     * Reads the third row of the first borderless table and returns its captcha image URL, session
     * id and the input's name (not its value) under cap_url, cap_sid and cap_code. All three are
     * required: if any is missing, or the row is absent, the result is null rather than a partial
     * map.
     */
    public Map<String, String> findCaptcha(String body) {
        Document doc = Jsoup.parse(body);
        Elements block = doc.select(".borderless > tbody:nth-child(1) > tr:nth-child(3)");
        if (block.size() == 0)
            return null;
        Map<String, String> map = new HashMap<>();
        Element row = block.get(0);
        block = row.select("img");
        if (block.size() > 0) {
            // Unlike findCaptchaReg, the image src here is passed through UrlModifier before it is
            // stored.
            map.put("cap_url", UrlModifier.INSTANCE.modifyStaticLinks(block.get(0).attr("src")));
        } else {
            return null;
        }

        block = row.select("input[name=\"cap_sid\"]");
        if (block.size() > 0) {
            map.put("cap_sid", block.get(0).attr("value"));
        } else {
            return null;
        }

        block = row.select(".reg-input");
        if (block.size() > 0) {
            map.put("cap_code", block.get(0).attr("name"));
        } else {
            return null;
        }

        return map;
    }

    /**
     * Follows the same all-or-nothing rule as findCaptcha but reads the first .row1 inside
     * .forumline and stores the image src as it appears on the page.
     */
    public Map<String, String> findCaptchaReg(String body) {
        Document doc = Jsoup.parse(body);
        Elements block = doc.select(".forumline .row1");
        if (block.size() == 0)
            return null;
        Map<String, String> map = new HashMap<>();
        Element row = block.get(0);
        block = row.select("img");
        if (block.size() > 0) {
            map.put("cap_url", block.get(0).attr("src"));
        } else {
            return null;
        }

        block = row.select("input[name=\"cap_sid\"]");
        if (block.size() > 0) {
            map.put("cap_sid", block.get(0).attr("value"));
        } else {
            return null;
        }

        block = row.select(".reg-input");
        if (block.size() > 0) {
            map.put("cap_code", block.get(0).attr("name"));
        } else {
            return null;
        }

        return map;
    }

    /**
     * Returns the text of the first error message element, or null when the page shows none.
     */
    public String getRegErrorInfo(String body) {
        Document doc = Jsoup.parse(body);
        Elements block = doc.select(".error .msg");
        if (block.size() == 0) {
            return null;
        }
        return block.get(0).text();
    }

    /**
     * Returns the text of the first .mrg_16 element, or null if there is none.
     */
    public String getRegSuccessInfo(String body) {
        Document doc = Jsoup.parse(body);
        Elements block = doc.select(".mrg_16");
        if (block.size() == 0) {
            return null;
        }
        return block.get(0).text();
    }

    /**
     * Returns the href of the first download stub inside an attachment block, or null when the
     * page has none.
     */
    public String findTorrentLink(String body) {
        Document doc = Jsoup.parse(body);
        Elements block = doc.select(".attach .dl-stub");
        if (block.size() == 0) {
            return null;
        }
        return block.get(0).attr("href");
    }

    /**
     * #add_future_dl is checked first, so a page that has both markers reports ACTION_ADD.
     */
    public BookmarkTask.ActionTypes checkFutureStatus(Document doc) {
        Elements block = doc.select("#add_future_dl");
        if (block.size() > 0) {
            return BookmarkTask.ActionTypes.ACTION_ADD;
        }
        block = doc.select("#del_future_dl");
        if (block.size() > 0) {
            return BookmarkTask.ActionTypes.ACTION_REMOVE;
        }
        return BookmarkTask.ActionTypes.ACTION_NONE;
    }

    public BookmarkTask.ActionTypes checkFutureStatus(String body) {
        return checkFutureStatus(Jsoup.parse(body));
    }

    /**
     * Pairs the Nth .poster_info with the Nth .post_head by index and prepends a div.post_author
     * holding a copy of the poster's inner HTML. If the two counts differ, the pairing cannot be
     * trusted and the original body is returned untouched.
     */
    public String optimizeFilmPage(String body) {
        Document doc = Jsoup.parse(body);
        Elements posterBlock = doc.select(".poster_info");
        Elements postBlock = doc.select(".post_head");
        if (postBlock.size() != posterBlock.size()) {
            return body;
        }
        for (int i = 0; i < postBlock.size(); i++) {
            Element block = postBlock.get(i);
            String myHtml = "<div class=\"post_author\">" + posterBlock.get(i).html() + "</div>";
            block.prepend(myHtml);
        }
        // Setting the output charset to Windows-1251 changes how outerHtml escapes characters that
        // this charset cannot encode.
        doc.outputSettings().charset(Charset.forName("Windows-1251"));
        return doc.outerHtml();
    }

    /**
     * Decides login purely by whether the raw text contains the logged-in-username marker. Null or
     * empty text counts as not logged in.
     */
    public boolean checkLoggedIn(String body) {
        if (body == null || body.isEmpty()){
            return false;
        }
        if (body.contains("logged-in-username")) {
            return true;
        } else {
            return false;
        }
    }

    public PageInfo getPages(String body) {
        return getPages(Jsoup.parse(body));
    }

    /**
     * Tries #pagination first and falls back to .bottom_info. The first bold element gives the
     * current page and the second gives the page total, so "<b>2</b> ... <b>7</b>" gives
     * PageInfo(2, 7). It returns null when no nav block is found, either bold element is missing,
     * or the text is not an integer; in the last case the stack trace is printed.
     */
    private PageInfo getPages(Document doc) {
        PageInfo info = null;
        Elements block = doc.select("#pagination .nav p:nth-child(1)");
        if (block.size() == 0) {
            block = doc.select(".bottom_info .nav p:nth-child(1)");
            if (block.size() == 0) return null;
        }
        Elements curPage = block.get(0).select("b:nth-child(1)");
        Elements allPages = block.get(0).select("b:nth-child(2)");
        if (curPage.size() != 0 && allPages.size() != 0) {
            try {
                info = new PageInfo(Integer.parseInt(curPage.get(0).text()), Integer.parseInt(allPages.get(0).text()));
            } catch (NumberFormatException e) {
                e.printStackTrace();
            }
        }
        return info;
    }

    /**
     * Uses the same row selector as getTopics but reads search-result cell classes, and takes the
     * registration date from the tenth cell.
     */
    public ArrayList<TopicInfo> getTopicsFromSearch(StringBuilder body) {
        String strBody = body.toString();
        Document doc = Jsoup.parse(strBody);
        Elements trs = doc.select("#main_content_wrap tr.hl-tr");
        ArrayList<TopicInfo> list = new ArrayList<>();
        for (int i = 0; i < trs.size(); i++) {
            Element curNode = trs.get(i);

            TopicInfo info = new TopicInfo();

            Elements block = curNode.select("td .t-title a");
            if (block.size() > 0) {
                info.setName(block.get(0).text());
                info.setRelativeUrl(block.get(0).attr("href"));
            }

            block = curNode.select("td .u-name a");
            if (block.size() > 0) {
                info.setTorrentAuthor(block.get(0).text());
            }

            block = curNode.select(".tor-size a");
            if (block.size() > 0) {
                String tempSize = block.get(0).text();
                // Drops the last two characters and then trims. A 9-character size text keeps its
                // first 7 characters before trimming. Text shorter than two characters makes
                // substring throw StringIndexOutOfBoundsException.
                tempSize = tempSize.substring(0, tempSize.length()-2);
                tempSize = tempSize.trim();
                info.setSize(tempSize);
            }
            block = curNode.select(".tor-icon");
            if (block.size() > 0) {
                TopicInfo.TopicStatus status = getStatusByIcon(block.get(0).text());
                info.setStatus(status);
            }

            block = curNode.select(".leechmed");
            if (block.size() > 0) {
                info.setLeechCount(block.get(0).text());
            }
            block = curNode.select(".seedmed");
            if (block.size() > 0) {
                info.setSeedCount(block.get(0).text());
            }
            block = curNode.select(".number-format");
            if (block.size() > 0) {
                info.setDownloadCount(block.get(0).text());
            }

            block = curNode.select("td:nth-child(10) > p:nth-child(1)");
            if (block.size() > 0) {
                info.setRegisterDate(block.get(0).text());
            }

            list.add(info);
        }

        return list;
    }

    /**
     * Reads bookmark rows. The sixth cell supplies both the raw bookmark date, from its
     * data-ts_text attribute, and the torrent author, from its text.
     */
    public ArrayList<TopicInfo> getFutures(StringBuilder body) {
        String strBody = body.toString();
        Document doc = Jsoup.parse(strBody);
        Elements trs = doc.select("#main_content_wrap tr.hl-tr");
        ArrayList<TopicInfo> list = new ArrayList<>();
        for (int i = 0; i < trs.size(); i++) {
            Element curNode = trs.get(i);

            TopicInfo info = new TopicInfo();
            Elements block = curNode.select("td .topictitle a");
            if (block.size() > 0) {
                info.setName(block.get(0).text());
                info.setRelativeUrl(block.get(0).attr("href"));
            }
            block = curNode.select("td:nth-child(6)");
            if (block.size() > 0) {
                info.setBookmarkDateRaw(block.get(0).attr("data-ts_text"));
                info.setTorrentAuthor(block.get(0).text());
            }

            block = curNode.select("td a.dl-stub");
            if (block.size() > 0) {
                String tempSize = block.get(0).text();
                // Applies the same two-character trim as the search parser, with the same
                // exception for text shorter than two characters.
                tempSize = tempSize.substring(0, tempSize.length()-2);
                tempSize = tempSize.trim();
                info.setSize(tempSize);
            }

            block = curNode.select(".leechmed");
            if (block.size() > 0) {
                info.setLeechCount(block.get(0).text());
            }
            block = curNode.select(".seedmed");
            if (block.size() > 0) {
                info.setSeedCount(block.get(0).text());
            }
            block = curNode.select(".number-format");
            if (block.size() > 0) {
                info.setDownloadCount(block.get(0).text());
            }

            list.add(info);
        }

        return list;
    }

    /**
     * Checks the raw text for one exact title tag. A null body throws.
     */
    public boolean checkForRutracker(String body) {
        return body.contains("<title>RuTracker.org</title>");
    }

    /**
     * Counts post_author blocks inside post heads, which are the blocks optimizeFilmPage inserts.
     * Any that were already on the page are counted too.
     */
    public int getCountOptimizedAvatar(String body) {
        return Jsoup.parse(body).select(".post_head .post_author").size();
    }
}
