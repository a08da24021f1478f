/*
 * Issues, parses and checks RS512-signed JWTs. afterPropertiesSet loads the RSA key pair once,
 * from PEM strings first and from a keystore second; every signing and verifying call needs that
 * pair. generateToken signs the claims with the private key, a random jti, the configured issuer
 * and an expiry. When kickout is enabled, it also records the token's expiry in a static map and,
 * if one is wired, in the Redis store. isTokenExpired checks both that recorded value and the
 * JWT's own exp, so expireToken can end a token early by recording -1.
 */
package com.mirario.insititute.token.server.security.domain.utils;

import com.mirario.insititute.token.server.core.utils.RandomValueStringGenerator;
import com.mirario.insititute.token.server.security.domain.token.store.JWTTokenStore;

import io.jsonwebtoken.Claims;
import io.jsonwebtoken.Jwts;
import io.jsonwebtoken.SignatureAlgorithm;

import java.io.IOException;
import java.security.KeyPair;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.security.UnrecoverableKeyException;
import java.security.cert.CertificateException;
import java.security.interfaces.RSAPrivateKey;
import java.security.interfaces.RSAPublicKey;
import java.security.spec.InvalidKeySpecException;
import java.util.Date;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentMap;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.InitializingBean;
import org.springframework.beans.factory.annotation.Value;

/**
 * 客户端拿到Token后，不需要解析JWT里面的过期时间。每次发送请求都携带这个Token到服务端时，由服务端来判断这个Token是否可用。如果不可用的话，那么客户端重新去获取新的Token
 */
public class JWTTokenUtil implements InitializingBean {

    private static final Logger logger = LoggerFactory.getLogger(JWTTokenUtil.class);

    /**
     * Prefixes put at the front of the jti so that refresh tokens and id tokens can be told apart
     * by their id.
     */
    private static final String ID_TOKEN_PREFIX = "Id-Token-";
    private static final String REFRESH_TOKEN_PREFIX = "Refresh-Token-";
    /**
     * Map 用于本地 <token, expiration> 数据存储
     */
    private static ConcurrentMap<String, Long> mapTokenExpiration = new ConcurrentHashMap<String, Long>();

    /**
     * Produces the random suffix of each jti; the argument 16 is passed as the generator's length.
     */
    private RandomValueStringGenerator randomValueStringGenerator = new RandomValueStringGenerator(16);

    private String generateJTI(boolean refreshToken){
        return (refreshToken ? REFRESH_TOKEN_PREFIX : ID_TOKEN_PREFIX)+randomValueStringGenerator.generate();
    }

    /**
     * 用于获取 RedisJWTTokenStore 收集到的 token:expiration 数据
     */
    @Autowired(required = false)
    private JWTTokenStore redisJWTTokenStore;

    /**
     * The same issuer is set when signing and required when parsing, so changing it makes every
     * token issued earlier fail to parse.
     */
    @Value("${token-server.security.jwt.iss:token.issuer.example}")
    private String iss;

    /**
     * Token lifetime in seconds. The default of 2592000 is 30 × 86400 seconds, or 30 days.
     */
    @Value("${token-server.security.jwt.expiration:2592000}")
    private Long expiration;

    /**
     * Turns on the recorded-expiry lookup; while false, nothing is stored and loadTokenExpiration
     * never rejects a token.
     */
    @Value("${token-server.security.jwt.kickout.enabled:false}")
    private boolean kickoutEnabled;

    @Value("${token-server.security.jwt.key-alias:mirario-jwt-key}")
    private String keyAlias;

    @Value("${token-server.security.jwt.key-password:CHANGE_ME}")
    private String keyPassword;

    @Value("${token-server.security.jwt.key-store:}")
    private String keyStore;

    @Value("${token-server.security.jwt.key-store-password:CHANGE_ME}")
    private String keyStorePassword;

    @Value("${token-server.security.jwt.public-key-pem:}")
    private String publicKeyPem;

    @Value("${token-server.security.jwt.private-key-pem-pkcs8:}")
    private String privateKeyPemPKCS8;

    /**
     * Stays null until initKey succeeds; getPublicKey and getPrivateKey dereference it directly.
     */
    private KeyPair keyPair;

    @Override
    public void afterPropertiesSet() throws Exception {
        initKey();
    }

    /**
     * Tries the PEM pair first. On any exception it prints the stack trace and falls through to
     * the keystore, and if both fail it only logs a warning rather than throwing.
     */
    public void initKey() throws Exception{
        try {
            keyPair = CertUtil.initKeyFromPem(publicKeyPem, privateKeyPemPKCS8);
            logger.debug("init keyPair from pem");
            return;
        } catch (NoSuchAlgorithmException e) {
            e.printStackTrace();
        } catch (InvalidKeySpecException e) {
            e.printStackTrace();
        } catch (Exception e) {
            e.printStackTrace();
        }
        try {
            keyPair = CertUtil.initKeyFromKeyStore(keyStore, keyStorePassword, keyAlias, keyPassword);
            logger.debug("init keyPair from keyStore");
            return;
        } catch (UnrecoverableKeyException e) {
            e.printStackTrace();
        } catch (KeyStoreException e) {
            e.printStackTrace();
        } catch (CertificateException e) {
            e.printStackTrace();
        } catch (IOException e) {
            e.printStackTrace();
        } catch (NoSuchAlgorithmException e) {
            e.printStackTrace();
        } catch (Exception e) {
            e.printStackTrace();
        }
        if(keyPair == null) {
            logger.warn("init keyPair error, keyPair not config");
        }
    }

    /**
     * The casts assume the loaded pair holds RSA keys, as RS512 signing and verification require.
     */
    public RSAPublicKey getPublicKey() {
        return (RSAPublicKey) keyPair.getPublic();
    }

    public RSAPrivateKey getPrivateKey() {
        return (RSAPrivateKey) keyPair.getPrivate();
    }

    public String getPublicKeyPem() {
        return CertUtil.publicKeyToPem(getPublicKey());
    }

    /**
     * 更新 HashMap 和 RedisJWTTokenStore 中的缓存数据
     *
     * @param token
     * @param expiration
     */
    private void storeTokenExpiration(String token, Long expiration) {
        if (!kickoutEnabled) return;
        logger.debug("store <token, expiration> to Map");
        // The map is static, so every instance of this class reads and writes the same
        // token-to-expiry entries.
        mapTokenExpiration.put(token, expiration);
        if (redisJWTTokenStore != null) {
            logger.debug("store <token, expiration> to Redis");
            redisJWTTokenStore.storeTokenExpiration(token, expiration);
        }
    }

    /**
     * 从 RedisJWTTokenStore 或 HashMap 中，加载相应 token 的 expiration 时间设定值
     *
     * @param token
     * @return token 的 expiration 时间点
     */
    private Long loadTokenExpiration(String token) {
        // Long.MAX_VALUE can never be below the current time, so only the JWT's own exp decides
        // expiry.
        if (!kickoutEnabled) return Long.MAX_VALUE;
        if (redisJWTTokenStore != null) {
            logger.debug("load <token, expiration> from Redis");
            // When Redis is wired, only Redis is consulted, not the map. With kickout on, a token
            // that was never recorded yields -1, which is below any current time, so it counts as
            // expired.
            return redisJWTTokenStore.loadTokenExpiration(token, -1L);
        }
        logger.debug("load <token, expiration> from Map");
        return mapTokenExpiration.getOrDefault(token, -1L);
    }

    public String generateToken(Map<String, Object> claims) {
        return generateToken(claims, false);
    }

    /**
     * refreshToken marks a refresh token, whose jti starts "Refresh-Token-" rather than "Id-Token-".
     */
    public String generateToken(Map<String, Object> claims, boolean refreshToken) {
        String JTI = generateJTI(refreshToken);//每次生成JSON Token时，使用随机串，确保每次都不一致
        // Seconds are turned into milliseconds; with the default, 2592000 × 1000 gives
        // 2,592,000,000 ms added to now.
        Date expirationDate = new Date(System.currentTimeMillis() + expiration * 1000L);
        String token = Jwts.builder().setClaims(claims).setId(JTI).setIssuer(iss)
                .setIssuedAt(new Date(System.currentTimeMillis()))
                .setExpiration(expirationDate)
                .signWith(SignatureAlgorithm.RS512, getPrivateKey())
                .compact();
        // The recorded value is the epoch-millisecond expiry, which matches what isTokenExpired
        // compares against now.getTime().
        storeTokenExpiration(token, expirationDate.getTime());
        return token;
    }

    /**
     * 从token中获取JWT中的负载
     */
    public Claims getClaimsFromToken(String token) {
        Claims claims;
        // jjwt throws on a bad signature, a wrong issuer or a past exp, so any of these, or a
        // malformed string, ends with null.
        try {
            claims = Jwts.parser()
                    .setSigningKey(getPublicKey())
                    .requireIssuer(iss)
                    .parseClaimsJws(token)
                    .getBody();
        } catch (Exception e) {
            claims = null;
        }
        return claims;
    }

    /**
     * 判断 token 是否已经失效
     */
    public Boolean isTokenExpired(String token) {
        try {
            // If claims is null, the getExpiration call throws, and the catch treats the token as
            // expired.
            Claims claims = getClaimsFromToken(token);
            Date expiration = claims.getExpiration();
            Date now = new Date();
            Long expirationTimeMillis = loadTokenExpiration(token);
            // The recorded expiry is checked first, so a token revoked with -1 counts as expired
            // even when its exp is still in the future.
            if (expirationTimeMillis < now.getTime()) return true;
            return expiration.before(now);
        } catch (Exception e) {
            return true;
        }
    }

    /**
     * 刷新token的过期时间
     */
    public String refreshToken(String token) {
        String refreshedToken;
        try {
            Claims claims = getClaimsFromToken(token);
            // isTokenExpired parses the token a second time; this check runs only after claims
            // parsed.
            if (claims == null || isTokenExpired(token)) {
                refreshedToken = null;
            } else {
                // The old claims are copied, but the new jti, iat and exp set in generateToken
                // replace the copied ones. The result always takes the id-token prefix.
                refreshedToken = generateToken(claims);
            }
        } catch (Exception e) {
            refreshedToken = null;
        }
        return refreshedToken;
    }

    /**
     * Returns true only when the subject equals username exactly and the token is not expired by
     * either check.
     */
    public Boolean validateToken(String token, String username) {
        Claims claims = getClaimsFromToken(token);
        String sub = claims.getSubject();

        return (sub.equals(username) && !isTokenExpired(token));
    }

    public void expireToken(String token) {
        // Recording -1 makes every later isTokenExpired return true. When kickout is disabled,
        // storeTokenExpiration returns at once, so this call has no effect.
        if (!isTokenExpired(token)) storeTokenExpiration(token, -1L);
    }

}
