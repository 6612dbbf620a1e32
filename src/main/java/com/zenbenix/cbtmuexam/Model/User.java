/*
 * Holds one user's id, password, school and teacher names, a URL and two token strings as public
 * final fields, set once by the constructor and never changed afterwards.
 */
package com.zenbenix.cbtmuexam.Model;

public class User {
    public final String password;
    public final String id;
    public final String schoolName;
    public final String teacherName;
    public final String url;
    public final String in_token;
    public final String out_token;
    /**
     * The id comes before the password here, unlike the field order. All seven arguments are
     * Strings, so swapped arguments still compile.
     */
    public User(String id, String password, String schoolName, String teacherName, String url, String in_token, String out_token){
        this.password = password;
        this.id = id;
        this.schoolName = schoolName;
        this.teacherName = teacherName;
        this.url = url;
        this.in_token = in_token;
        this.out_token = out_token;
    }
}
