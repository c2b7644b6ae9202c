/*
 * Sets up form log-in, log-out and access rules for the web application, and ties each outcome to
 * the user records and the client activity log. ContextUserNameFilter runs before Spring's
 * username/password filter and rewrites the posted username parameter into the joined principal,
 * so authentication, both handlers and the log all see the same name. On success the
 * failed-attempt counter is reset and the last-activity time is stamped. On failure the matched
 * user's counter goes up by one. Each log-in and each log-out by a known user writes a client log
 * entry.
 */
package com.selnenor.dittorulebased.client.web;

import com.selnenor.core.User;
import com.selnenor.dittorulebased.client.web.service.DittoPasswordEncoder;
import com.selnenor.dittorulebased.client.web.service.LogService;
import com.selnenor.dittorulebased.client.web.service.UserService;
import com.selnenor.logger.Activity;
import com.selnenor.logger.ClientActivity;

import java.io.IOException;
import java.sql.Timestamp;
import java.util.Map;

import javax.servlet.FilterChain;
import javax.servlet.ServletException;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletRequestWrapper;
import javax.servlet.http.HttpServletResponse;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.Configuration;
import org.springframework.security.config.annotation.web.builders.HttpSecurity;
import org.springframework.security.core.Authentication;
import org.springframework.security.core.AuthenticationException;
import org.springframework.security.crypto.password.PasswordEncoder;
import org.springframework.security.web.SecurityFilterChain;
import org.springframework.security.web.authentication.SimpleUrlAuthenticationFailureHandler;
import org.springframework.security.web.authentication.SimpleUrlAuthenticationSuccessHandler;
import org.springframework.security.web.authentication.UsernamePasswordAuthenticationFilter;
import org.springframework.security.web.authentication.logout.SimpleUrlLogoutSuccessHandler;
import org.springframework.security.web.util.matcher.AntPathRequestMatcher;
import org.springframework.web.filter.OncePerRequestFilter;

/**
 * Form log-in at /login: the person types a user name and a password and chooses the type
 * (I internal, E external); Spring is handed the principal userName + carriage return (char 13) + type,
 * which every service splits with String.valueOf((char) 13).
 */
@Configuration
public class WebSecurityConfig {

    /**
     * Both services are used by the anonymous handler classes built in securityFilterChain, which
     * reach them through this enclosing configuration instance.
     */
    @Autowired
    private UserService userService;

    @Autowired
    private LogService logService;

    @Bean
    public PasswordEncoder passwordEncoder() {
        return new DittoPasswordEncoder();
    }

    @Bean
    public SecurityFilterChain securityFilterChain(HttpSecurity http) throws Exception {
        // The listed pages and static folders are open to anyone, including the forget-password
        // form and the error pages; any other path needs an authenticated user.
        http.authorizeRequests()
                .antMatchers("/login", "/forget-password", "/error", "/input-error", "/css/**", "/js/**", "/images/**").permitAll()
                .anyRequest().authenticated()
            .and()
            .addFilterBefore(new ContextUserNameFilter(), UsernamePasswordAuthenticationFilter.class)
            .formLogin()
                .loginPage("/login")
                .successHandler(new SimpleUrlAuthenticationSuccessHandler("/") {
                    @Override
                    public void onAuthenticationSuccess(HttpServletRequest request, HttpServletResponse response,
                            Authentication authentication) throws IOException, ServletException {
                        // A successful log-in resets the failed attempts
                        Map<String, String> contextMap = userService.getContextUserNameMap(authentication.getName());
                        // Zero clears the failed-attempt count, keyed by the user name and type
                        // split back out of the principal rather than by the joined name.
                        userService.updateMaximumAttemptLogin(contextMap.get("userName"), contextMap.get("type"), 0);
                        // The user is looked up again by the joined name to get the id that the
                        // last-activity update needs.
                        User user = userService.getUserByContextUserName(authentication.getName());
                        userService.updateUserLastActivity(user.getId(), new Timestamp(System.currentTimeMillis()));
                        writeClientLog("authenticated=true => login => URL=/login", Activity.STATUS.PASS, authentication.getName());
                        super.onAuthenticationSuccess(request, response, authentication);
                    }
                })
                .failureHandler(new SimpleUrlAuthenticationFailureHandler("/login?error") {
                    @Override
                    public void onAuthenticationFailure(HttpServletRequest request, HttpServletResponse response,
                            AuthenticationException exception) throws IOException, ServletException {
                        // A failed log-in counts up the attempts that UserDetailsServiceImpl checks
                        String contextUserName = request.getParameter("username");
                        // This handler runs inside the authentication filter with the request
                        // already wrapped by ContextUserNameFilter, so username here is the joined
                        // name, for example u1 + char 13 + E, not the raw field.
                        User user = userService.getUserByContextUserName(contextUserName);
                        // An unknown name, or a user without an id, leaves every counter
                        // unchanged, but the failed attempt is still logged below.
                        if (user != null && user.getId() != null) {
                            userService.updateMaximumAttemptLogin(user.getUserName(), user.getType(), user.getMaximumAttemptedLogin() + 1);
                        }
                        writeClientLog("authenticated=false => login => URL=/login", Activity.STATUS.FAIL, contextUserName);
                        super.onAuthenticationFailure(request, response, exception);
                    }
                })
                .permitAll()
            .and()
            .logout()
                .logoutSuccessHandler(new SimpleUrlLogoutSuccessHandler() {
                    {
                        // This initializer block sends the browser to /login?logout after log-out.
                        setDefaultTargetUrl("/login?logout");
                    }

                    @Override
                    public void onLogoutSuccess(HttpServletRequest request, HttpServletResponse response,
                            Authentication authentication) throws IOException, ServletException {
                        // Authentication is null when the log-out came from someone not logged in,
                        // and such log-outs are not logged.
                        if (authentication != null) {
                            writeClientLog("authenticated=true => logout => URL=/logout", Activity.STATUS.PASS, authentication.getName());
                        }
                        super.onLogoutSuccess(request, response, authentication);
                    }
                })
                .permitAll();
        return http.build();
    }

    /**
     * Wraps the text and status in a ClientActivity and hands it to LogService together with the
     * joined name, which is the form every caller here passes.
     */
    private void writeClientLog(String activityText, Activity.STATUS status, String contextUserName) {
        ClientActivity activity = new ClientActivity();
        activity.setActivity(activityText);
        activity.setActivityStatus(status);
        logService.writeClientLog(activity, contextUserName);
    }

    /** Joins the log-in form's userName and type into the principal name Spring authenticates. */
    static class ContextUserNameFilter extends OncePerRequestFilter {

        /**
         * Matches only the POST of the log-in form, so GET /login and every other request pass
         * through untouched.
         */
        static final AntPathRequestMatcher LOGIN_REQUEST = new AntPathRequestMatcher("/login", "POST");

        @Override
        protected void doFilterInternal(HttpServletRequest request, HttpServletResponse response, FilterChain filterChain)
                throws ServletException, IOException {
            if (LOGIN_REQUEST.matches(request)) {
                // Joins the form fields with char 13; for example, userName u1 and type E give u1
                // + char 13 + E. A missing field is joined as the text null.
                String contextUserName = request.getParameter("userName") + String.valueOf((char) 13) + request.getParameter("type");
                request = new HttpServletRequestWrapper(request) {
                    @Override
                    public String getParameter(String name) {
                        // Only the username parameter is replaced, so the form log-in filter,
                        // which reads username, authenticates the joined name while password and
                        // the other fields come from the original request.
                        return "username".equals(name) ? contextUserName : super.getParameter(name);
                    }
                };
            }
            // The wrapped request goes down the chain instead of the original, which is what makes
            // the joined name visible to the log-in filter and its handlers.
            filterChain.doFilter(request, response);
        }
    }

}
