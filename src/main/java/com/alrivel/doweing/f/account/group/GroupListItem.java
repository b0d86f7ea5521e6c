/*
 * One entry of the group list: either a section title, whose group is null and whose member line
 * is hidden, or a group row with its own hideMembers flag. toString prefixes label, giving d[Mine]
 * for a title "Mine" and d[name: …] for a group.
 */
package com.alrivel.doweing.f.account.group;

import com.alrivel.doweing.model2.Group;

    public class GroupListItem {
        private static final String label = "d";
        public final boolean isTitle;
        public final String title;
        public final Group group;
        public final boolean hideMembers;

        public GroupListItem(Group group, boolean hideMembers) {
            this.isTitle = false;
            this.title = null;
            this.group = group;
            this.hideMembers = hideMembers;
        }

        public GroupListItem(String title) {
            this.isTitle = true;
            this.title = title;
            this.group = null;
            this.hideMembers = true;
        }

        @Override
        public String toString() {
            if (isTitle)
                return String.format("%s[%s]", label, title);

            return String.format("%s[name: %s]", label, group.getNameOrEmpty());
        }
    }
