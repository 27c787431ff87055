/*
 * Implements the four modes on top of CryptoService, which does the actual string encryption. FULL
 * wraps the whole body in a DataModel and VALUE encrypts one value. FIELD walks a JsonPath
 * document and encrypts or decrypts each leaf in place, so keys and structure stay readable.
 * Encrypted leaves carry a type prefix such as num: or bool: so that decryption can restore
 * numbers, booleans and nulls.
 */
package tech.cynebex.safez.service.impl;

import com.google.gson.Gson;
import com.jayway.jsonpath.DocumentContext;
import com.jayway.jsonpath.JsonPath;

import java.util.Collection;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.stream.Collectors;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;
import org.springframework.util.StringUtils;

import tech.cynebex.safez.config.CryptoType;
import tech.cynebex.safez.exception.SafezException;
import tech.cynebex.safez.model.DataModel;
import tech.cynebex.safez.service.CryptoService;
import tech.cynebex.safez.service.CryptxService;

@Service
public class CryptxUtils implements CryptxService {
    private static final Logger log = LoggerFactory.getLogger(CryptxUtils.class);

    private final CryptoService cryptoService;
    private final Gson gson;

    @Autowired
    public CryptxUtils(CryptoService cryptoService,
                       Gson gson) {
        this.cryptoService = cryptoService;
        this.gson = gson;
    }

    @Override
    public Object encrypt(Object data, CryptoType cryptoType) throws SafezException {
        Objects.requireNonNull(cryptoType, "cryptoType must not be null");
        try {
            return switch (cryptoType) {
                // Strings are taken as JSON text already and only get the json: prefix; other
                // objects are serialised by Gson first. For example, a Map {a=1} becomes
                // json:{"a":1} before encryption.
                case FULL -> {
                    String dataStr;
                    if (data instanceof String) {
                        dataStr = "json:" + data;
                    } else {
                        dataStr = "json:" + gson.toJson(data);
                    }
                    yield new DataModel(encrypt(dataStr));
                }
                // FIELD and VALUE work on toString, so a null here raises NullPointerException,
                // which is wrapped in SafezException below.
                case FIELD -> transformValues(data.toString(), true);
                case VALUE -> encrypt(data.toString());
                default -> data;
            };
        } catch (Exception e) {
            throw new SafezException("Encryption error: " + e.getMessage(), e);
        }
    }

    @Override
    public String decrypt(String input, CryptoType cryptoType) throws SafezException {
        Objects.requireNonNull(cryptoType, "cryptoType must not be null");
        try {
            return switch (cryptoType) {
                case FULL -> {
                    // A body of {"encryptedData":"..."} maps onto DataModel. When Gson yields
                    // null, as for an empty body, the input is returned unchanged.
                    DataModel dataModel = gson.fromJson(input, DataModel.class);
                    if (Objects.isNull(dataModel)) {
                        yield input;
                    } else {
                        // deserializeWithType strips the json: prefix added on encryption, leaving
                        // the original JSON text.
                        yield (String) deserializeWithType(decrypt(dataModel.getEncryptedData()));
                    }
                }
                case FIELD -> transformValues(input, false);
                // The decrypted text loses everything up to its first colon, so str:abc gives abc,
                // while text with no colon comes back whole.
                case VALUE -> (String) deserializeWithType(decrypt(input));
                default -> input;
            };
        } catch (Exception e) {
            throw new SafezException("Decryption error: " + e.getMessage(), e);
        }
    }

    private String encrypt(String input) throws SafezException {
        return cryptoService.encrypt(input);
    }

    private String decrypt(String input) throws SafezException {
        return cryptoService.decrypt(input);
    }

    /**
     * Empty or null input is returned as is. Otherwise the JSON is parsed, its root tree is
     * changed in place, and the document is serialised back to text.
     */
    private String transformValues(String jsonString, boolean doEncrypt) {
        if (!StringUtils.hasLength(jsonString)) {
            return jsonString;
        }
        final DocumentContext document = JsonPath.parse(jsonString);
        final Object rootNode = document.read("$");
        readAndWriteValues(rootNode, document, doEncrypt);
        return document.jsonString();
    }

    // Walks the parsed JSON tree and replaces every leaf value in place
    private void readAndWriteValues(Object json, DocumentContext document, boolean doEncrypt) {
        if (json instanceof Map) {
            Map<String, Object> map = (Map<String, Object>) json;
            map.forEach((k, v) -> {
                Object transformedValue = transformValue(v, document, doEncrypt);
                map.put(k, transformedValue);
            });
        } else if (json instanceof Collection) {
            Collection<Object> list = (Collection<Object>) json;
            // A list made only of maps is handled item by item. An empty list also passes this
            // test and is left as it is.
            if (containsMapObjects(list)) {
                list.forEach(listItem -> readAndWriteValues(listItem, document, doEncrypt));
            } else {
                // Otherwise each item goes into a new list, then the original list is cleared and
                // refilled, so the document keeps the same list object; ["a",5] holds the
                // ciphertexts of str:a and num:5.
                List<Object> transformedList = list.stream()
                        .map(item -> transformValue(item, document, doEncrypt))
                        .collect(Collectors.toList());
                list.clear();
                list.addAll(transformedList);
            }
        }
    }

    private Object transformValue(Object value, DocumentContext document, boolean doEncrypt) {
        if (value instanceof Collection || value instanceof Map) {
            readAndWriteValues(value, document, doEncrypt);
            return value;
        } else {
            try {
                return doEncrypt ? encryptValue(value) : decryptValue(value.toString());
            } catch (Exception e) {
                log.error("Error transforming value: " + e.getMessage(), e);
                return value;
            }
        }
    }

    private Object encryptValue(Object value) throws SafezException {
        // For example, 42 becomes num:42 and true becomes bool:true before encryption.
        String data = serializeWithType(value);
        return encrypt(data);
    }

    private Object decryptValue(String value) throws SafezException {
        String decryptedData = decrypt(value);
        return deserializeWithType(decryptedData);
    }

    private boolean containsMapObjects(Collection<Object> list) {
        return list.stream().allMatch(elem -> elem instanceof Map);
    }

    // Prefixes the value with its type so it can be restored after decryption
    private String serializeWithType(Object data) {
        // A null leaf is encoded as null:null, which deserializeWithType turns back into null.
        if (data == null) {
            return "null:null";
        }

        String type;
        if (data instanceof String) {
            type = "str";
        } else if (data instanceof Number) {
            type = "num";
        } else if (data instanceof Boolean) {
            type = "bool";
        } else {
            // Any other type is written through its toString with the json prefix.
            type = "json";
        }
        return String.format("%s:%s", type, data);
    }

    private Object deserializeWithType(String data) {
        if (data == null) {
            return null;
        }

        // Only the first colon splits the type from the value, so str:a:b yields type str and
        // value a:b.
        int typeDelimiterIndex = data.indexOf(':');
        if (typeDelimiterIndex == -1) {
            return data;
        }

        String type = data.substring(0, typeDelimiterIndex);
        String value = data.substring(typeDelimiterIndex + 1);

        return switch (type) {
            case "num" -> {
                try {
                    // A dot selects Double, otherwise Long: num:4.5 gives 4.5 and num:42 gives
                    // 42L, while num:1e5 has no dot and fails as IllegalArgumentException.
                    if (value.contains(".")) {
                        yield Double.parseDouble(value);
                    } else {
                        yield Long.parseLong(value);
                    }
                } catch (NumberFormatException e) {
                    throw new IllegalArgumentException("Not a number: " + value, e);
                }
            }
            // Any value other than true, ignoring case, parses to false.
            case "bool" -> Boolean.parseBoolean(value);
            case "null", "undefined" -> null;
            // str, json and unknown prefixes return the text after the colon unchanged.
            default -> value;
        };
    }
}
