/*
 * Plain data record for one clan: key, name, owner, members, suffix, team number and creation
 * time.
 */
package com.valvodor.clansuffixplugin;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

class Clan {
    String key;
    String name;
    UUID owner;
    final List<UUID> members = new ArrayList<>();
    String suffix = "";
    int teamId;
    long created;
}
