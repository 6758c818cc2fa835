/*
 * Describes one topic row in a list: name, link, author, size, seed, leech and download counts,
 * status and registration date. It can also hold a DetailedTopicData together with a ReadyStatus
 * for it. Counts and size are kept as strings. Display getters substitute "-" for a blank download
 * count or registration date. getTitle and getSubtitle split the name into plain text and
 * bracketed tags through parseName, which runs again on every call.
 */
package com.alvotro.torba.entity;

import com.alvotro.torba.ui.model.ReadyStatus;

import java.io.Serializable;
import java.util.Objects;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class TopicInfo implements Serializable {
    private String name;
    private String relativeUrl;
    private String torrentAuthor;
    private String size;
    private String seedCount;
    private String leechCount;
    private String downloadCount;
    private String bookmarkDateRaw;
    private TopicStatus status;
    private String registerPeriod;
    private String registerDate;
    private DetailedTopicData detailedInfo;
    /**
     * Starts at NotReady and changes only when setDetailedStatus is called; nothing here ties it
     * to whether detailedInfo is set.
     */
    private ReadyStatus detailedStatus = ReadyStatus.NotReady;

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;
        TopicInfo topicInfo = (TopicInfo) o;
        return Objects.equals(name, topicInfo.name) && Objects.equals(relativeUrl, topicInfo.relativeUrl)
                && Objects.equals(torrentAuthor, topicInfo.torrentAuthor) && Objects.equals(size, topicInfo.size)
                && Objects.equals(seedCount, topicInfo.seedCount) && Objects.equals(leechCount, topicInfo.leechCount)
                && Objects.equals(downloadCount, topicInfo.downloadCount) && Objects.equals(bookmarkDateRaw, topicInfo.bookmarkDateRaw)
                && status == topicInfo.status && detailedStatus == topicInfo.detailedStatus && Objects.equals(registerPeriod, topicInfo.registerPeriod)
                && Objects.equals(registerDate, topicInfo.registerDate) && Objects.equals(detailedInfo, topicInfo.detailedInfo);
    }

    @Override
    public int hashCode() {
        // Leaves out detailedStatus, which equals does compare; equal objects still share a hash,
        // and changing only the status leaves the hash unchanged.
        return Objects.hash(name, relativeUrl, torrentAuthor, size, seedCount, leechCount, downloadCount, bookmarkDateRaw, status, registerPeriod, registerDate, detailedInfo);
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getRelativeUrl() {
        return relativeUrl;
    }

    public void setRelativeUrl(String relativeUrl) {
        this.relativeUrl = relativeUrl;
    }

    /**
     * This is concatenation: forumUrl "base" and relativeUrl "x" give "base/forum/x".
     */
    public String getFullUrl(String forumUrl){
        return forumUrl+"/forum/"+relativeUrl;
    }

    public String getTorrentAuthor() {
        return torrentAuthor;
    }

    public void setTorrentAuthor(String torrentAuthor) {
        this.torrentAuthor = torrentAuthor;
    }

    public void setDetailedInfo(DetailedTopicData detailedInfo) {
        this.detailedInfo = detailedInfo;
    }

    public DetailedTopicData getDetailedInfo() {
        return detailedInfo;
    }

    public ReadyStatus getDetailedStatus() {
        return detailedStatus;
    }

    public void setDetailedStatus(ReadyStatus dataStatus) {
        this.detailedStatus = dataStatus;
    }

    public String getSize() {
        return size;
    }

    public void setSize(String size) {
        this.size = size;
    }

    public String getSeedCount() {
        return seedCount;
    }

    public void setSeedCount(String seedCount) {
        this.seedCount = seedCount;
    }

    public String getLeechCount() {
        return leechCount;
    }

    public void setLeechCount(String leechCount) {
        this.leechCount = leechCount;
    }

    public String getDownloadCount() {
        // Both null and empty show as "-"; any other text, including all-blank text, is returned
        // as is.
        return downloadCount!=null&&downloadCount.length()!=0?downloadCount:"-";
    }

    public void setDownloadCount(String downloadCount) {
        this.downloadCount = downloadCount;
    }

    public void setBookmarkDateRaw(String bookmarkDateRaw) {
        this.bookmarkDateRaw = bookmarkDateRaw;
    }

    public String getBookmarkDateRaw() {
        return bookmarkDateRaw;
    }

    public String getTitle() {
        // Each call parses the name again; a null or empty name yields fixed error text instead.
        return parseName()[0];
    }

    public String getSubtitle() {
        return parseName()[1];
    }

    public TopicStatus getStatus() {
        return status;
    }

    public void setStatus(TopicStatus status) {
        this.status = status;
    }

    public String getRegisterPeriod() {
        return getRegisterDate() !=null&& getRegisterDate().length()!=0? registerDate :"-";
    }

    public void setRegisterPeriod(String registerPeriod) {
        this.registerPeriod = registerPeriod;
    }

    public String getRegisterDate() {
        return registerDate;
    }

    public void setRegisterDate(String registerDate) {
        this.registerDate = registerDate;
    }

    /**
     * Returns a two-element array holding the title and then the subtitles, both built from name.
     */
    private String[] parseName(){
        if (name!=null&&!name.isEmpty()){
            // Every [..] and (..) group is stripped, and the leftovers are tidied. A run of two or
            // more whitespace characters becomes one space. Whitespace followed by a comma is
            // removed together with the comma. A dash, spaces and a dash collapse into one dash.
            // For example, "A - [x] - B" becomes "A -  - B", then "A - - B", then "A - B".
            String title = this.getName().replaceAll("\\[(.*?)]", "").replaceAll("\\((.*?)\\)","")
                    .replaceAll("\\s[\\s]+"," ").replaceAll("[\\s]+,","")
                    .replaceAll("-[\\s]+-","-").trim();


            // Collects every square-bracket group first and then every round one, each with its
            // brackets and joined by single spaces, wherever they stood in the name: "Movie [2020,
            // DVD] (Dir)" gives subtitles "[2020, DVD] (Dir)" and title "Movie".
            StringBuilder subtitles = new StringBuilder();
            Matcher matcher = Pattern.compile("\\[(.*?)]").matcher(getName());
            while (matcher.find()) {
                // Each pattern has one capture group, so this test is true for every match;
                // group(0) is the whole match, brackets included.
                if (matcher.groupCount()>0){
                    if (subtitles.length()>0) subtitles.append(" ");
                    subtitles.append(matcher.group(0));
                }
            }

            Matcher matcher1 = Pattern.compile("\\((.*?)\\)").matcher(getName());
            while (matcher1.find()) {
                if (matcher1.groupCount()>0){
                    if (subtitles.length()>0) subtitles.append(" ");
                    subtitles.append(matcher1.group(0));
                }
            }

            return new String[]{title, subtitles.toString()};
        } else {
            return new String[]{"Error: неизвестно", "Error: упс, ничего не разобрать"};
        }
    }

    @Override
    public String toString() {
        // Includes only name, size and bookmarkDateRaw.
        return "TopicInfo{" +
                "name='" + name + '\'' +
                ", size='" + size + '\'' +
                ", bookmarkDateRaw='" + bookmarkDateRaw + '\'' +
                '}';
    }

    /**
     * Values stored in status; equals compares them with ==, which is exact for enum constants.
     */
    public enum TopicStatus{
        STATUS_VERIFIED,
        STATUS_NOT_VERIFIED,
        STATUS_DOUBDTFUL,
        STATUS_TEMPORARY,
        STATUS_PREMODERATION
    }

}
