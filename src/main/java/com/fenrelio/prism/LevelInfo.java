/*
 * Plain holder for one downloadable level, filled by LevelAdapter.
 */
package com.fenrelio.prism;

import java.util.UUID;

final class LevelInfo {

    public UUID uuid;
    public String name;
    public String author;
    public int version;
    public int rating;
    public int ratingCount;
    public int downloads;
}
