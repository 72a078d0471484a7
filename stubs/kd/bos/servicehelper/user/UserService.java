// Stand-in for the host platform's user service object (kd.bos): handed to a filter builder for user-related conditions.
package kd.bos.servicehelper.user;

public class UserService {
}
