/*
 * Declares the single chat model observation, its default convention and the tag keys it
 * documents. The keys are split into low-cardinality ones (operation type, provider, requested
 * model) and high-cardinality ones (response model, finish reason, token counts). Each key's
 * asString gives the tag name that DefaultChatModelObservationConvention writes.
 */
package kd.ai.nova.core.model.chat.observation;

import io.micrometer.common.docs.KeyName;
import io.micrometer.observation.Observation;
import io.micrometer.observation.ObservationConvention;
import io.micrometer.observation.docs.ObservationDocumentation;

public enum ChatModelObservationDocumentation implements ObservationDocumentation {

    CHAT_MODEL_OPERATION {
        @Override
        public Class<? extends ObservationConvention<? extends Observation.Context>> getDefaultConvention() {
            return DefaultChatModelObservationConvention.class;
        }

        @Override
        public KeyName[] getLowCardinalityKeyNames() {
            // Returning values() means any constant added to the nested enum is documented without
            // further changes here.
            return LowCardinalityKeyNames.values();
        }

        @Override
        public KeyName[] getHighCardinalityKeyNames() {
            return HighCardinalityKeyNames.values();
        }
    };

    /**
     * Keys whose values come from a small set; the default convention writes all three on every
     * call, with "none" in place of a missing requested model.
     */
    public enum LowCardinalityKeyNames implements KeyName {

        AI_OPERATION_TYPE {
            @Override
            public String asString() {
                return "nova_ai.operation.type";
            }
        },

        AI_PROVIDER {
            @Override
            public String asString() {
                return "nova_ai.system";
            }
        },

        REQUEST_MODEL {
            @Override
            public String asString() {
                return "nova_ai.request.model";
            }
        }
    }

    /**
     * Keys with per-call values such as token counts; the default convention writes each one only
     * when the response and that particular value are present.
     */
    public enum HighCardinalityKeyNames implements KeyName {

        RESPONSE_MODEL {
            @Override
            public String asString() {
                return "nova_ai.response.model";
            }
        },

        RESPONSE_FINISH_REASON {
            @Override
            public String asString() {
                return "nova_ai.response.finish_reason";
            }
        },

        USAGE_INPUT_TOKENS {
            @Override
            public String asString() {
                return "nova_ai.usage.input_tokens";
            }
        },

        USAGE_OUTPUT_TOKENS {
            @Override
            public String asString() {
                return "nova_ai.usage.output_tokens";
            }
        },

        USAGE_TOTAL_TOKENS {
            @Override
            public String asString() {
                return "nova_ai.usage.total_tokens";
            }
        }
    }
}
