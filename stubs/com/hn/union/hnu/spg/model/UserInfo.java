// Stand-in for the sign-in SDK's user, which no registry serves.
package com.hn.union.hnu.spg.model;

public class UserInfo {
}
